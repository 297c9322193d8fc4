// Stand-in for Expo's module runtime: the error that a module rejects a promise with.
package expo.modules.kotlin.exception

/**
 * Unlike Expo's, this has no code property.
 */
open class CodedException(message: String?, cause: Throwable?) : Exception(message, cause)
