// The start: under Robolectric, supplies the host's parts, launches the launcher activity and
// prints what the screen shows. Run it with: mvn -q test -Dtest=host.Start
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.velnenor.voiceballoonphoto.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Host parts must be in place before the launch, which settles through the executor that
        // install creates.
        Host.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Host.launch(CameraActivity.class, launcher);

        // Null only if no dialog was created during this run; one that was created and then closed
        // is caught by the isShowing check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("No dialog is open.");
            return;
        }
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        // Only the positive and negative buttons are reported; one that is hidden or absent is
        // skipped, and a disabled one is marked.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == Button.VISIBLE) {
                System.out.println("Button: " + button.getText() + (button.isEnabled() ? "" : " (disabled)"));
            }
        }
    }
}
