/*
 * Opens the share screen from the admin's main menu and checks that it shows a code image with a
 * caption. It then checks that the Share button hands that same caption to a send chooser.
 */
package com.at.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.TestHost;
import com.at.soplite.R;
import com.at.triage.MainScreenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ShareappTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();




	@Test
	public void trackShowsTheCodeAndSharesItsCaption() throws Exception {
		MainScreenOption menu = Robolectric.buildActivity(MainScreenOption.class, TestHost.signIn("admin", "admin1"))
				.setup().get();
		menu.findViewById(R.id.button4).performClick();
		// The menu button only starts an intent; the test builds the share screen from that
		// intent.
		Shareapp share = Robolectric.buildActivity(Shareapp.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertNotNull(((ImageView) share.findViewById(R.id.imageView1)).getDrawable());
		String caption = ((TextView) share.findViewById(R.id.textView1)).getText().toString();
		// The caption must be the first text on screen, directly followed by the Share button's
		// label.
		assertTrue(TestHost.screenText(share).startsWith(caption + "\nShare\n"));

		share.findViewById(R.id.button1).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The real send intent is wrapped inside the chooser as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(caption, send.getStringExtra(Intent.EXTRA_TEXT));
		// Ties the shared text to the caption shown, whatever its rest says.
		assertTrue(caption.startsWith("Scan this code"));
	}
}
