/*
 * Installs and uninstalls optional modules through the Play split-install manager and reports the
 * results to registered listeners. enable(true) either reports at once when the module is already
 * listed, or starts an install whose task callbacks choose between the onCompleted and onFailure
 * reports. enable(false) asks for a deferred uninstall and reports only once that request
 * succeeds.
 */
package com.belronia.android.module

import android.content.Context
import com.belronia.android.module.ModuleUseCase.Module
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import timber.log.Timber

class ModuleUseCaseImpl(
        private val context: Context
) : BaseObservableImpl<ModuleUseCase.Listener>(), ModuleUseCase {

    /**
     * One manager per instance, shared by enable and isEnabled.
     */
    private val manager = SplitInstallManagerFactory.create(context)

    private fun onCompleted(module: Module) {
        Timber.d("onCompleted($module)")
        // Runs when the install request succeeded or the module is already present, so it reports
        // the state the manager actually lists rather than assuming success.
        listeners.forEach { it.onModuleEnableComplete(module, isEnabled(module)) }
    }

    private fun onFailure(module: Module) {
        Timber.d("onFailure($module)")
        // Runs instead of onCompleted on a failed install, so listeners get one result for that
        // module.
        listeners.forEach { it.onModuleEnableComplete(module, false) }
    }

    private fun onSuccess(module: Module) {
        Timber.d("onSuccess($module)")
    }

    private fun onUninstalled(module: Module) {
        Timber.d("onUninstalled($module)")
        listeners.forEach { it.onModuleDisabled(module) }
    }

    /**
     * The resource text computed below is the module name for both install and uninstall, so it
     * must match the name the manager lists.
     */
    override fun enable(module: Module, enabled: Boolean) {
        val s = module.toString(context)

        if (enabled) {
            // Skips the install request so an already present module still gets exactly one
            // completion report.
            if (isEnabled(module)) {
                onCompleted(module)
            } else {
                val request = SplitInstallRequest.newBuilder().apply {
                    addModule(s)
                }.build()

                // A successful task fires both the complete and success listeners, but only the
                // complete one reports; a failed task fires complete with isSuccessful false,
                // which is ignored, and failure, which reports false.
                manager.startInstall(request).apply {
                    addOnCompleteListener { if (it.isSuccessful) onCompleted(module) }
                    addOnSuccessListener { onSuccess(module) }
                    addOnFailureListener { onFailure(module) }
                }
            }
        } else {
            // Only success is listened for, so listeners hear nothing when the uninstall request
            // fails.
            manager.deferredUninstall(listOf(s)).addOnSuccessListener {
                onUninstalled(module)
            }
        }
    }

    /**
     * Checks by name only, for example PICTURES is enabled when its resource text appears among
     * the manager's installed modules.
     */
    override fun isEnabled(module: Module): Boolean {
        return manager.installedModules.contains(module.toString(context))
    }
}
