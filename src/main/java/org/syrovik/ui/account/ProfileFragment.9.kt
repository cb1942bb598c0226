/*
 * Drives the notification-permission flow for a profile screen and opens the login screen from a
 * dialog. askNotificationPermission checks POST_NOTIFICATIONS and, if it is not granted, launches
 * a request through a launcher registered when the fragment is constructed. The answer arrives
 * later in onPermissionResult. On denial on API 33 and above, that method shows a dialog whose
 * positive button launches the same request again.
 */
package org.syrovik.ui.account

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import org.syrovik.LoginActivity
import org.syrovik.R

class ProfileFragment : Fragment() {

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment reaches the started state.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        onPermissionResult(isGranted)
    }

    private fun onPermissionResult(isGranted: Boolean) {
        if (!isGranted) {
            // Permission denied, show an alert to guide the user on how to enable it manually.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                showAlertNotificationPermission()
            }
        }
    }

    private fun onLoginButtonClicked(alertDialog: AlertDialog, view: View?) {
        // Dismiss the login dialog.
        alertDialog.dismiss()

        // Start the LoginActivity to navigate the user to the login screen.
        startActivity(Intent(requireActivity(), LoginActivity::class.java))
    }

    /**
     * Returns true only when the permission is already granted. When a request is launched it
     * returns false, and the user's answer arrives through onPermissionResult.
     */
    private fun askNotificationPermission(): Boolean {
        var requestedPermission: Boolean = false
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Notifications are already allowed.
            requestedPermission = true
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // This branch launches the same request as the direct branch, with no rationale shown
            // first.
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Directly ask for the permission
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        return requestedPermission
    }

    private fun showAlertNotificationPermission() {
        val dialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme).apply {
            setTitle("منح الإذن")
            setMessage("يرجى منح الإذن للتطبيق بإرسال إشعارات, أو انتقل الى إعدادات جهازك> التطبيقات> ثم اختر تطبيق Animefire وقم بتفعيل الإشعارات.")
            setPositiveButton("منح الإذن") { _, _ ->
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            setNegativeButton(R.string.close) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
        }.create()
        dialog.show()
    }
}
