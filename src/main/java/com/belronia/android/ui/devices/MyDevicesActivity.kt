/*
 * Shows the account's other devices, lets the user log one out, and scans a QR code with the
 * camera to sign in a desktop session. onCreate sets up the window and toolbar, then starts
 * DevicesLoader, which fetches the list off the main thread and passes it to showDevices; that
 * method sorts the list and builds one row per device through getDeviceView. A row's close button
 * asks for confirmation and runs DeviceLogout, whose returned list redraws the screen or, on
 * failure, offers a retry. The scan button checks for a camera and permission before startCamera
 * swaps the list for a live preview; each detected code stops the camera and is sent to
 * qrCodeLogin on a worker thread, and stopCamera or the back key brings the list back.
 */
package com.belronia.android.ui.devices

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Size
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.belronia.android.R
import com.belronia.android.common.anim.AnimationUtils
import com.belronia.android.data.DeviceItem
import com.belronia.android.databinding.ActivityDevicesBinding
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MyDevicesActivity : BaseActivity() {
    private lateinit var binding: ActivityDevicesBinding

    /**
     * Set in onCreate from the binding; its visibility also tells onBackPressed whether the
     * scanner is open.
     */
    private lateinit var previewView: PreviewView
    /**
     * Replaced with a new executor each time the startCamera listener runs and shut down by
     * stopCamera; being lateinit, it must be checked with isInitialized before use.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Stays null until the first startCamera listener has run, so the safe calls in stopCamera do
     * nothing before then.
     */
    var cameraProvider: ProcessCameraProvider? = null

    /**
     * Becomes true just before a login thread starts and false once its response is handled, so
     * codes detected in the meantime are ignored.
     */
    var qrCodeLoginInProgress: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the window extend past the screen bounds, so content can draw under the system
        // bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        UI.setCurrentActivity(this)
        // Phones are held in portrait; tablets keep the sensor orientation.
        if (!Utils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The light bar flags draw dark icons on the white bars; the light navigation bar flag
        // needs API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val decorView: View = window.decorView
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            window.navigationBarColor = Color.WHITE
        }
        binding = ActivityDevicesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        previewView = binding.viewFinder

        binding.scanQrcode.setOnClickListener {
            scanQrCode()
        }

        // Loading starts at once; DevicesLoader shows the progress bar and showDevices hides it.
        Utils.startAsyncTask(this, DevicesLoader(this))
        binding.webUrl.text = boundComponentRoot.stringWrapper.pleaseGoto
    }

    /**
     * Order matters: the camera feature is checked first, then the permission; if the permission
     * is missing, the answer arrives in onRequestPermissionsResult under request code 1.
     */
    private fun scanQrCode() {
        // Отображение окна для сканирования штрих-кода
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            UI.showLongToast(this, "You do not have a camera");
            return
        }

        // Если ранее разрешение уже было предоставлено
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            // Request code 1 must match the check in onRequestPermissionsResult, or the grant is
            // never acted on.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
        }
    }


    /**
     * Acts only on request code 1. On a grant, startCamera is queued through previewView.post, so
     * it runs on the UI thread in a later pass rather than inside this callback; it reads
     * previewView.display.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Проверяем, получена ли результат для камеры (код запроса 1)
        if (requestCode == 1) {
            // Если разрешение предоставлено (grantResults не пуст и его первый элемент равен GRANTED)
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Вызываем метод для запуска камеры
                previewView.post(Runnable {
                    startCamera()
                });
            } else {
                // Если разрешение не предоставлено, выводим сообщение
                UI.showLongToast(this, "Permissions not granted by the user.");
            }
        }
    }


    /**
     * Inflates one row without attaching it, so showDevices adds it. The close button opens a
     * yes/cancel dialog, and only "yes" starts DeviceLogout for this item. The item is stored as
     * the row's tag.
     */
    private fun getDeviceView(deviceItem: DeviceItem): View {
        val deviceView = layoutInflater.inflate(R.layout.device2_item, binding.devicesList, false)
        val deviceName = deviceView.findViewById<TextView>(R.id.deviceName)
        val deviceType = deviceView.findViewById<TextView>(R.id.deviceType)
        val deviceDetails = deviceView.findViewById<TextView>(R.id.deviceDetails)
        deviceView.findViewById<View>(R.id.imageClose).setOnClickListener {
            boundComponentRoot.boundAlertUseCase.showDialog(
                R.string.device,
                R.string.device_logout_dlg
            )
                .positive(R.string.yes) {
                    Utils.startAsyncTask(
                        this@MyDevicesActivity,
                        DeviceLogout(this, deviceItem)
                    )
                }
                .negative(android.R.string.cancel)
                .show()
        }
        deviceDetails.text = deviceItem.model + " " + deviceItem.ip + "\n" +
                Date(deviceItem.lastActivity)
        deviceType.text = deviceItem.type
        deviceName.text = deviceItem.brand
        deviceView.tag = deviceItem
        return deviceView
    }

    /**
     * Keeps only a WeakReference to the activity so the task does not hold a closed screen in
     * memory; each step checks that the activity still exists.
     */
    private class DevicesLoader(activity: MyDevicesActivity) :
        AsyncTask<Void, Int, List<DeviceItem>?>() {
        private val activity: WeakReference<MyDevicesActivity> = WeakReference(activity)

        override fun onPreExecute() {
            val mainActivity = activity.get()
            try {
                if (mainActivity == null) {
                    return
                }
                mainActivity.findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
            } catch (e: Exception) {
                mainActivity?.events?.logError("Load Devices run PreExecute Error", e)
                Timber.e(e, "Load Devices run PreExecute Error")
            }
        }

        /**
         * Returns null when the activity is gone or there is no account token; showDevices then
         * clears the list and hides the progress bar.
         */
        override fun doInBackground(vararg params: Void?): List<DeviceItem>? {
            var deviceItems: List<DeviceItem>? = null
            val mainActivity = activity.get()
            if (mainActivity != null) {
                val accountToken = Utils.getAccountToken(mainActivity)
                if (accountToken != null) {
                    deviceItems = BelroNiaClient.getInstance().devices
                }
            }
            return deviceItems
        }

        override fun onPostExecute(result: List<DeviceItem>?) {
            val mainActivity = activity.get()
            if (mainActivity == null) {
                cancel(false)
            } else {
                // A null result still goes through showDevices, which hides the progress bar.
                mainActivity.showDevices(result)
            }
        }

    }

    /**
     * The progress bar is hidden before the empty check, so it goes away even when there is
     * nothing to show. removeAllViews stops repeated calls, after a load and then a logout, from
     * duplicating rows.
     */
    private fun showDevices(devices: List<DeviceItem>?) {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        binding.devicesList.removeAllViews()
        if (devices == null || devices.isEmpty()) {
            return
        }
        // сортируем: сначала недавно активные
        Collections.sort(
            devices
        ) { lhs: DeviceItem, rhs: DeviceItem ->
            if (rhs.lastActivity < lhs.lastActivity) -1 else if (rhs.lastActivity == lhs.lastActivity) 0 else 1
        }
        // The ID of this phone; its own entry is skipped, so this screen never offers to log out
        // the device it runs on.
        val ownDevId = Utils.getDeviceId(this)

        val devListView = binding.devicesList
        for (item in devices) {
            if (ownDevId == item.deviceId) {
                continue // собственный девайс исключаем
            }
            val deviceView = getDeviceView(item)
            devListView.addView(deviceView)
        }
    }

    /**
     * Logs one device out. The server call returns the updated device list, which is shown
     * directly instead of loading again; an exception turns into a null result.
     */
    private class DeviceLogout(
        activity: MyDevicesActivity,
        private val item: DeviceItem
    ) :
        AsyncTask<Void, Int, List<DeviceItem>?>() {
        private val activity: WeakReference<MyDevicesActivity> = WeakReference(activity)

        override fun onPreExecute() {
            val mainActivity = activity.get()
            try {
                if (mainActivity == null) {
                    return
                }
                mainActivity.findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
            } catch (e: Exception) {
                mainActivity?.events?.logError("Logout Device run PreExecute Error", e)
                Timber.e(e, "Logout Device run PreExecute Error")
            }
        }

        override fun doInBackground(vararg params: Void?): List<DeviceItem>? {
            var devices: List<DeviceItem>? = null
            val mainActivity = activity.get()
            if (mainActivity != null) {
                try {
                    devices = BelroNiaClient.getInstance().deviceLogout(item)
                } catch (e: Exception) {
                    mainActivity.events.logError("DevicesLogout", e)
                    Timber.e(e, "Devices error")
                }

            }
            return devices
        }

        override fun onPostExecute(result: List<DeviceItem>?) {
            val mainActivity = activity.get()
            if (mainActivity != null) {
                if (result != null) {
                    mainActivity.showDevices(result)
                } else {
                    // A null result means the call failed. The retry builds a new DeviceLogout for
                    // the same item, because an AsyncTask instance can be executed only once.
                    UI.showSnackLong(mainActivity, R.string.unable_to_connect, R.string.retry) {
                        Utils.startAsyncTask(
                            mainActivity,
                            DeviceLogout(mainActivity, item)
                        )
                    }
                }
                // Runs for both success and failure, so the spinner shown in onPreExecute always
                // goes away.
                mainActivity.findViewById<View>(R.id.progressBar).visibility = View.GONE
            }
        }
    }

    /**
     * A visible preview means the scanner is open; the back key closes it and returns to the list
     * instead of leaving the screen.
     */
    override fun onBackPressed() {
        if (previewView.visibility == View.VISIBLE) {
            stopCamera()
            return
        }
        super.onBackPressed()
    }

    /**
     * The toolbar's home button closes the screen; all other items are left unhandled by returning
     * false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (isFinishing) {
            return
        }
    }

    /**
     * Hides the list and shows the preview, with a target resolution equal to the full display,
     * e.g. 1080×2400 on a portrait phone. The camera provider arrives asynchronously, and its
     * listener runs on the main executor, so binding and view access happen on the UI thread.
     */
    private fun startCamera() {
        previewView.visibility = View.VISIBLE
        binding.devicesScrollView.visibility = View.GONE

        // Получаем реальные метрики дисплея
        val displayMetrics = DisplayMetrics()
        // getRealMetrics includes the system bar areas, which matches the no-limits window set in
        // onCreate.
        previewView.display.getRealMetrics(displayMetrics)

        // Получаем ширину и высоту экрана
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        // Разрешение превью равно размеру экрана
        val targetResolution = Size(screenWidth, screenHeight)

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(Runnable {
            // CameraProvider
            cameraProvider = cameraProviderFuture.get()
            // Executor
            cameraExecutor = Executors.newSingleThreadExecutor()
            // Preview
            val preview = Preview.Builder()
                .setTargetResolution(targetResolution)
                .setTargetRotation(previewView.display.rotation)
                .build()
                .also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
            // ImageCapture
            val imageCapture = ImageCapture.Builder()
                .build()
            // ImageAnalysis
            val imageAnalysis = ImageAnalysis.Builder()
                .build()

            // Анализ QR кодов
            imageAnalysis.setAnalyzer(cameraExecutor, QrCodeAnalyzer { barcodes ->
                barcodes.forEach {
                    binding.progressBar.visibility = View.VISIBLE
                    Utils.vibrate(this, 500)
                    // The camera stops for every detected code, before the in-progress check, so
                    // scanning ends with the first frame that holds a code.
                    stopCamera() // останавливаем камеру в любом случае
                    Timber.d("QR Code detected: " + it.rawValue + ".");
                    // Skips a second code in the same frame, or any code that arrives while a
                    // login request is still waiting.
                    if (qrCodeLoginInProgress) {
                        Timber.d("QR Code login in progress");
                        return@forEach
                    }
                    Timber.d("QR Code login started");
                    qrCodeLoginInProgress = true
                    // The network call runs on a separate thread. Success shows a toast and closes
                    // the screen. Failure hides the spinner on the UI thread and asks the user to
                    // try again. Either way the flag is then cleared.
                    Utils.startThread {
                        Timber.d("QR Code login done");
                        val response =
                            BelroNiaClient.getInstance().qrCodeLogin(it.rawValue);
                        Timber.d("QR Code login started");
                        if (BelroNiaClient.getInstance().isOK(response)) {
                            Timber.d("QR Code login successful");
                            UI.showLongToast(
                                getApplicationContext(),
                                "Desktop login successful"
                            );
                            finish();
                        } else {
                            Timber.d("QR Code login unsuccessful");
                            runOnUiThread {
                                binding.progressBar.visibility = View.GONE
                            }
                            UI.showLongToast(
                                getApplicationContext(),
                                "Desktop login unsuccessful, please try again"
                            );
                        }
                        qrCodeLoginInProgress = false;
                    }
                }
            })

            // Выбираем заднюю камеру
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // Отвязываем использованные сценарии использования до повторной привязки
            try {
                // Unbinding first lets a repeated start bind again without conflict.
                // bindToLifecycle ties the camera to this activity's lifecycle, so the camera
                // stops when the activity does.
                cameraProvider?.unbindAll()
                // Привязываем использование камеры к жизненному циклу
                cameraProvider?.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture,
                    imageAnalysis
                )
            } catch (e: Exception) {
                // Binding errors are only logged; the preview stays on screen.
                Timber.e("Use case binding failed $e");
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * cameraExecutor is lateinit and first assigned in startCamera's listener, so it is shut down
     * only once that has run. shutdown() stops the executor from taking new analysis tasks.
     */
    fun stopCamera() {
        if (::cameraExecutor.isInitialized) cameraExecutor.shutdown()
        // stopCamera is also called from the analyzer thread, and CameraX expects unbindAll on the
        // main thread, so the call is posted there.
        runOnUiThread { cameraProvider?.unbindAll() }
        AnimationUtils.applyFadeOutAnimation(previewView)
        binding.devicesScrollView.visibility = View.VISIBLE
    }

    companion object {
        private val TAG = MyDevicesActivity::class.simpleName

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the application
         * context, start this screen.
         */
        fun showActivity(context: Context) {
            val myIntent = Intent(
                context,
                MyDevicesActivity::class.java
            )
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(myIntent)
        }
    }
}
