package es.landatec.empresas.color;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
