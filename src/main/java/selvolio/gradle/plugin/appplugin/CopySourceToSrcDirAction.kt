/*
 * Copies moduleName/src into the SRCDIR subfolder named by targetDir, whose element is read only
 * when execute runs, so the caller can set it after creating the action.
 */
package selvolio.gradle.plugin.appplugin

import kotlin.jvm.internal.Ref
import org.gradle.api.Action
import org.gradle.api.file.CopySpec
import selvolio.gradle.plugin.SelvoLioPlugin

internal class CopySourceToSrcDirAction<T>(
    private val src: String,
    private val targetDir: Ref.ObjectRef<String>,
    private val plugin: AddPlugin,
    private val moduleName: String,
    private val copiedFileList: ArrayList<*>) : Action<CopySpec> {

    override fun execute(copySpec: CopySpec) {
        copySpec.from(moduleName + "/" + src)
        copySpec.into(SelvoLioPlugin.SRCDIR + "/" + targetDir.element)
    }
}
