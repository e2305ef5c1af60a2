package selvolio.gradle.plugin

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.gradle.testfixtures.ProjectBuilder

/** The app's root: surefire runs the tests in target/app, and the plugin takes every path from it. */
val root: File = File(System.getProperty("user.dir")).absoluteFile

fun file(path: String) = File(root, path)

fun text(path: String) = file(path).readText()

/** Empties the app's root and copies example/ into it. */
fun layOutExample() {
    root.listFiles()?.forEach { it.deleteRecursively() }
    File(root, "../../example").copyRecursively(root)
}

/**
 * Runs a task as Gradle does: SelvoLioPlugin applied to a project, the -P values set as its
 * properties, then the task's actions. Returns what the task printed.
 */
fun runTask(name: String, vararg properties: Pair<String, String>): String {
    val project = ProjectBuilder.builder().build()
    project.pluginManager.apply(SelvoLioPlugin::class.java)
    properties.forEach { project.extensions.extraProperties.set(it.first, it.second) }
    val task = project.tasks.getByName(name)
    val out = ByteArrayOutputStream()
    val console = System.out
    System.setOut(PrintStream(out, true))
    try {
        task.actions.forEach { it.execute(task) }
    } finally {
        System.setOut(console)
    }
    return out.toString()
}
