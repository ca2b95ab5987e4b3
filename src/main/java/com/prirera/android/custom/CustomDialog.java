/*
 * Shows a splash dialog whose sixteen letter views flicker between "1" and "0" and then go back to
 * their own text, and closes the dialog on a timer. showSplashDialog builds the splash only when
 * CustomProject.PROJECT is PROJECT_HUSHHUSH. showSplashSanDialog shows the dialog, starts one
 * flicker per letter through startTimerThread with 50 ms pauses between them, and posts a cancel
 * 3000 ms later. Each flicker runs on a background thread and sends its text changes back through
 * a Handler on the caller's thread.
 */
package com.prirera.android.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirera.android.R;

public abstract class CustomDialog
{
	private static Dialog	splashDialog;

	/**
	 * Returns null for any other project value, so callers must check the result before using the
	 * dialog.
	 */
	public static Dialog showSplashDialog(Context context)
	{
		if (CustomProject.PROJECT == CustomProject.PROJECT_HUSHHUSH)
			return showSplashSanDialog(context);
		else
			return null;
	}

	@SuppressLint("NewApi")
	private static Dialog showSplashSanDialog(Context context)
	{
		// splashDialog is a static field, so a second call replaces it. Each delayed cancel acts
		// on the dialog that its own call showed.
		splashDialog = new Dialog(context, CustomProject.getIdProjectTheme());

		// Android requires window features to be requested before setContentView, so these two
		// calls must keep this order.
		splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		splashDialog.setContentView(R.layout.dialog_splash);
		// Because the dialog is not cancelable, the back key does not close it and only the
		// delayed cancel below does.
		splashDialog.setCancelable(false);
		splashDialog.show();

		final TextView letra1 = (TextView) splashDialog.findViewById(R.id.letra1);
		final TextView letra2 = (TextView) splashDialog.findViewById(R.id.letra2);
		final TextView letra3 = (TextView) splashDialog.findViewById(R.id.letra3);
		final TextView letra4 = (TextView) splashDialog.findViewById(R.id.letra4);
		final TextView letra5 = (TextView) splashDialog.findViewById(R.id.letra5);
		final TextView letra6 = (TextView) splashDialog.findViewById(R.id.letra6);
		final TextView letra7 = (TextView) splashDialog.findViewById(R.id.letra7);
		final TextView letra8 = (TextView) splashDialog.findViewById(R.id.letra8);
		final TextView letra9 = (TextView) splashDialog.findViewById(R.id.letra9);
		final TextView letra10 = (TextView) splashDialog.findViewById(R.id.letra10);
		final TextView letra11 = (TextView) splashDialog.findViewById(R.id.letra11);
		final TextView letra12 = (TextView) splashDialog.findViewById(R.id.letra12);
		final TextView letra13 = (TextView) splashDialog.findViewById(R.id.letra13);
		final TextView letra14 = (TextView) splashDialog.findViewById(R.id.letra14);
		final TextView letra15 = (TextView) splashDialog.findViewById(R.id.letra15);
		final TextView letra16 = (TextView) splashDialog.findViewById(R.id.letra16);


		// The calling thread sleeps 50 ms after each start, so the letters start in a wave: the
		// 16th starts about 750 ms after the first, and the method returns after about 800 ms. An
		// interrupt is only printed, and it just cuts that one pause short.
		startTimerThread(1, letra1);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(2, letra2);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(3, letra3);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(4, letra4);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}

		startTimerThread(5, letra5);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}

		startTimerThread(6, letra6);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(7, letra7);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(8, letra8);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(9, letra9);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(10, letra10);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(11, letra11);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(12, letra12);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(13, letra13);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(14, letra14);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(15, letra15);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		startTimerThread(16, letra16);
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}

		ImageView imageview = (ImageView) splashDialog.findViewById(R.id.imageView1);



		Handler handler = new Handler();
		final Dialog dialogo = splashDialog;
		// The cancel is posted only after all sixteen pauses, so it fires about 3800 ms after
		// show. The last flicker stops posting near 750 + 1600 = 2350 ms, so by the time of the
		// cancel every letter has had its restore step posted.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				try
				{
					// Any exception from the check or the cancel is swallowed, so the timer cannot
					// throw on the caller's thread.
					if (dialogo != null && dialogo.isShowing())
						dialogo.cancel();
				}
				catch (Exception e)
				{

				}
			}
		}, 3000);
		return splashDialog;
	}

	// Flickers the letter between "1" and "0" and then restores its original text.
	private static void startTimerThread(int position, final TextView textview)
	{

		// The no-argument Handler binds to the calling thread's Looper, so every setText below
		// runs on that thread, and the caller must have a Looper.
		final Handler handler = new Handler();
		// The text is captured before any change so that the last two steps can put it back.
		final String original = textview.getText().toString();

		try
		{
			Runnable runnable = new Runnable()
			{
				private long	startTime	= System.currentTimeMillis();

				@Override
				public void run()
				{
					Integer x = 0;
					final Integer max = 15;
					// x goes from 0 to 16. Each pass sleeps 100 ms, increments x and posts one
					// step, which gives 16 steps (x2 = 1 to 16) and about 1.6 s per letter. If
					// sleep throws, x is not incremented and the same step is posted again.
					while (x <= max)
					{
						try
						{
							Thread.sleep(100);
							x++;
						}
						catch (Exception e)
						{
							e.printStackTrace();

						}
						// The posted Runnable needs a final copy of this step's count, because x
						// keeps changing.
						final Integer x2 = x;
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{

								// Even steps show "1" and odd steps show "0", so steps 1 to 14
								// alternate "0", "1", and so on, while steps 15 and 16 both
								// restore the original text.
								String letra = x2 % 2 == 0 ? "1" : "0";
								if (x2 < max)
								{
									textview.setText(letra);
								}
								else
								{
									textview.setText(original);
								}
							}
						});

					}

				}
			};
			// Each letter gets its own thread, so the sixteen flickers overlap.
			new Thread(runnable).start();
		}
		catch (Exception e)
		{
			// If the thread cannot be created or started, the letter keeps its original text.
			textview.setText(original);
		}
	}
}
