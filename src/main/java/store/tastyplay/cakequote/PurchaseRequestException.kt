/*
 * Exception for failed purchase requests that carries a numeric status code with its message.
 */
package store.tastyplay.cakequote

/**
 * Subclasses IllegalStateException, so handlers catching that type also catch this.
 */
class PurchaseRequestException(val statusCode: Int, message: String) : IllegalStateException(message)
