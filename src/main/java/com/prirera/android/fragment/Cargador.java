package com.prirera.android.fragment;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the lists' loaders. The fragments start the load when they create the loader, before
 * the LoaderManager listens, and restart it on every refresh: the last result is kept and handed
 * over when the loader is started, and a load that has begun is let finish, so that the
 * LoaderManager then starts the one asked for since.
 */
public abstract class Cargador<D> extends AsyncTaskLoader<D> {

	private D ultimos;

	public Cargador(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D datos) {
		ultimos = datos;
		super.deliverResult(datos);
	}

	@Override
	protected void onStartLoading() {
		if (ultimos != null) {
			deliverResult(ultimos);
		}
	}

	@Override
	protected boolean onCancelLoad() {
		return false;
	}
}
