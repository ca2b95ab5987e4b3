// Stand-in for HoloEverywhere's Application: the framework's Application.
package org.holoeverywhere.app;

public class Application extends android.app.Application {
}
