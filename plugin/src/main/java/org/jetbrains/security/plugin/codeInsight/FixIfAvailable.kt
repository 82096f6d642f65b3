/*
 * Checks whether the HTTPS form of a URL answers before the literal is rewritten. If the server
 * returns any response code, the inherited fix rewrites the literal. Otherwise the user gets an
 * editor hint, or a notification when no text editor is selected. The network probe runs inside
 * applyFix and is bounded by connectionTimeout for both connect and read.
 */
package org.jetbrains.security.plugin.codeInsight

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class FixIfAvailable(private val url: String, private val connectionTimeout: Int) : Http2HttpsQuickFix(url) {
    override fun getFamilyName(): String = "Try Change Prefix To HTTPS"


    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val httpsUrl = url.replace("http://", "https://")
        // The HTTPS variant counts as available once the server answers with any status code
        val available = try {
            // openConnection does not contact the server yet. The request goes out when
            // responseCode is read, so the timeouts set below already apply to it.
            val connection = URL(httpsUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = connectionTimeout
                connection.readTimeout = connectionTimeout
                (-1 != connection.responseCode)
            } finally {
                // The finally block disconnects even when reading the response code throws.
                connection.disconnect()
            }
        } catch (io: IOException) {
            // Any I/O failure, including a timeout or refused connection, counts as unavailable
            // and leaves the document untouched.
            false
        } catch (me: MalformedURLException) {
            false
        }
        notifyUser(project, httpsUrl, available, descriptor)
    }

    private fun notifyUser(project: Project, httpsUrl: String, available: Boolean, descriptor: ProblemDescriptor) {
        val editor = FileEditorManager.getInstance(project).selectedTextEditor
        if (available) {
            super.applyFix(project, descriptor)
        } else {
            // Only the first 30 characters of the URL are shown, so a long URL appears cut off in
            // the message.
            val text = "${httpsUrl.take(30)} is not available"
            if (editor == null) {
                Notification("Http Search", "Check HTTPS availability", text, NotificationType.INFORMATION).notify(project)
            } else {
                HintManager.getInstance().showInformationHint(editor, text)
            }
        }
    }


}
