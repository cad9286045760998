/*
 * Pairs an audio id with a status code that may be null.
 */
package app.ai

class AudioStatusInfo(val audioId: String, val status: Int?)
