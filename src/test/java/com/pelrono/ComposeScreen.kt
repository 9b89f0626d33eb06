/*
 * Gives tests access to Compose semantics nodes by walking the activity's view tree, and the
 * latest dialog's while it is showing, collecting every Compose root found. Each lookup reads the
 * tree again, so results always match the current screen. Actions invoke the node's semantics
 * action directly and then idle, which turns the main looper until a condition holds or a timeout
 * fails with the visible texts.
 */
package com.pelrono

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Reads and drives the Compose nodes of an activity (and of its latest dialog) by test tag, as a user would. */
class ComposeScreen(private val activity: Activity) {
    /**
     * A breadth-first walk from the decor views; every ViewRootForTest it meets is kept, so one
     * screen can yield several roots.
     */
    private fun roots(): List<ViewRootForTest> {
        val views = mutableListOf<View>(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(views::add)
        val found = mutableListOf<ViewRootForTest>()
        while (views.isNotEmpty()) {
            val view = views.removeAt(0)
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) (0 until view.childCount).mapTo(views) { view.getChildAt(it) }
        }
        return found
    }

    fun nodes(): List<SemanticsNode> =
        roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * Each node gives its Text entries first and then its EditableText if it has one, so a merged
     * text field can yield both its label and its typed value.
     */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /**
     * The error lists the current texts, which shows what was on screen instead of the tag.
     */
    fun node(tag: String): SemanticsNode = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        ?: throw AssertionError("no node tagged $tag in ${texts()}")

    fun hasNode(tag: String): Boolean = nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun text(tag: String): String = node(tag).config.let { config ->
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")
    }

    /**
     * A node counts as enabled when its Disabled property is absent.
     */
    fun isEnabled(tag: String): Boolean = node(tag).config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(tag: String) {
        // Invoking OnClick directly would ignore the disabled state, so a disabled node fails here
        // instead.
        if (!isEnabled(tag)) throw AssertionError("$tag is disabled")
        node(tag).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun clickText(text: String) {
        // Needs exact text equality and an OnClick action, which skips plain labels with the same
        // text; unlike click, there is no enabled check.
        val node = nodes().first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } &&
                node.config.getOrNull(SemanticsActions.OnClick) != null
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(tag: String, text: String) {
        node(tag).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Types into the text field labelled [label] (for fields without a test tag). */
    fun typeLabeled(label: String, text: String) {
        // The first node that accepts SetText and shows the label text is chosen, so a field is
        // found by its label.
        nodes().first { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Idles until some text on screen contains [text]. */
    fun waitFor(text: String, timeoutMillis: Long = 5_000) = idle(timeoutMillis) { texts().any { text in it } }

    /** Lets the main looper and the app's background work settle, until [done] holds. */
    fun idle(timeoutMillis: Long = 5_000, done: () -> Boolean = { true }) {
        // done is checked at least once, even with a zero timeout, and always after the main
        // looper has run its queued tasks.
        val deadline = System.currentTimeMillis() + timeoutMillis
        do {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        throw AssertionError("screen did not settle: ${texts()}")
    }
}
