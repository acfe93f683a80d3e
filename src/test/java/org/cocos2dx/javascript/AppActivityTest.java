/*
 * Checks the package's manifest under Robolectric: that the launcher intent resolves to
 * AppActivity and starts it without it finishing, and that the C2D_MESSAGE permission is declared
 * with signature protection.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.bratetec.blockscrash.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launcherStartsTheGame() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The lookup goes through the package manager, so it tests the manifest's launcher entry
        // rather than the class directly.
        Intent launch = pm.getLaunchIntentForPackage("com.bratetec.blockscrash");
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        AppActivity game = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        assertFalse(game.isFinishing());
    }

    @Test
    public void packageDeclaresItsMessagePermission() throws Exception {
        PermissionInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        // Signature protection limits the permission to apps signed with the same certificate.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.protectionLevel);
    }
}
