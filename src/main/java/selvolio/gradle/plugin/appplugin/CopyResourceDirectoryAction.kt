/*
 * Copies the contents of moduleName/src into APPDIR/src/main/targetFile, taking the files from a
 * fileTree of the project.
 */
package selvolio.gradle.plugin.appplugin

import org.gradle.api.Action
import org.gradle.api.file.CopySpec
import selvolio.gradle.plugin.SelvoLioPlugin

internal class CopyResourceDirectoryAction<T>(
        private val src: String,
        private val targetFile: String,
        private val plugin: AddPlugin,
        private val moduleName: String,
        private val copiedFileList: ArrayList<*>) : Action<CopySpec> {

    override fun execute(copySpec: CopySpec) {
        // The include pattern * matches only entries at the top of the tree, so files in
        // subfolders are not copied.
        copySpec.from(plugin.project.fileTree(moduleName + "/" + src).include("*"))
        copySpec.into(SelvoLioPlugin.APPDIR + "/src/main/" + targetFile)
    }
}
