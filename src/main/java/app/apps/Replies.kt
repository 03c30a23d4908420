/*
 * Turns each outcome of the installed-apps calls into an answer on the given Reply. The outcome is
 * either a success value, or an error with a code, a message and null details.
 */
package app.apps

import results.Reply

// The answers of the installed-apps tasks.

fun reportList(reply: Reply, apps: List<Map<String, Any?>>) = reply.success(apps)

fun reportIcon(reply: Reply, base64Icon: String) = reply.success(base64Icon)

fun reportNoContext(reply: Reply) = reply.error("NO_CONTEXT", "No activity is attached", null)

fun reportMissingPackage(reply: Reply) = reply.error("INVALID_ARGUMENT", "packageName is required", null)

fun reportError(reply: Reply, e: Exception) = reply.error("ERROR", e.message, null)
