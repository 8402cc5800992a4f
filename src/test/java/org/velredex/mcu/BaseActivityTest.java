/*
 * A TransferActivity launched through Host calls each startActivityForResult overload in turn. The
 * shadow's queue of starts is then read back to compare each request code and target class, and to
 * see whether the caller is finishing.
 */
package org.velredex.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 17: BaseActivity's helpers start screens for a result. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	private static void assertStarted(BaseActivity screen, int requestCode, Class<?> target) {
		// Takes the next recorded start, so each call must be followed by its own check in the
		// same order.
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(target.getName(), started.intent.getComponent().getClassName());
	}

	@Test
	public void startActivityForResultFormsStartTheScreenForTheRequestCodeAndCloseWhenAsked() throws Exception {
		BaseActivity screen = (BaseActivity) new Host().launch(new Intent(Intent.ACTION_MAIN).setClassName("org.velredex.mcu", TransferActivity.class.getName()));

		screen.startActivityForResult(7, RegisterServiceActivity.class);
		assertStarted(screen, 7, RegisterServiceActivity.class);
		// With no class given, the started screen is expected to be RegisterServiceActivity.
		screen.startActivityForResult(8);
		assertStarted(screen, 8, RegisterServiceActivity.class);
		assertFalse(screen.isFinishing());

		// The trailing true is expected to finish the calling screen as well.
		screen.startActivityForResult(9, TransferActivity.class, true);
		assertStarted(screen, 9, TransferActivity.class);
		assertTrue(screen.isFinishing());
	}
}
