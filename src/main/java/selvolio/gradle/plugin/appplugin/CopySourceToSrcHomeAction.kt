/*
 * Copies moduleName/src into the SRCHOME subfolder named by targetDir, reading the Ref's element
 * only at execute time, so the caller can set the folder after creating the action.
 */
package selvolio.gradle.plugin.appplugin

import kotlin.jvm.internal.Ref
import org.gradle.api.Action
import org.gradle.api.file.CopySpec
import selvolio.gradle.plugin.SelvoLioPlugin

internal class CopySourceToSrcHomeAction<T>(
    private val src: String,
    private val targetDir: Ref.ObjectRef<String>,
    private val plugin: AddPlugin,
    private val moduleName: String,
    private val copiedFileList: ArrayList<*>) : Action<CopySpec> {

    override fun execute(copySpec: CopySpec) {
        copySpec.from(moduleName + "/" + src)
        copySpec.into(SelvoLioPlugin.SRCHOME + "/" + targetDir.element)
    }

}
