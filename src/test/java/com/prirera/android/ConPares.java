package com.prirera.android;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests with peers: the device starts anew before each one, and the peers log out after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConPares {

	@Before
	public void antes() throws Exception {
		Dispositivo.reinicia();
	}

	@After
	public void despues() throws Exception {
		ChatTest.cierraPares();
	}
}
