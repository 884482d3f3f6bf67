/*
 * Two-value enum, TypeOrder or TypeInvoice, typing a posted document.
 */
package com.aldatix.models

enum class PostedHeaderDocumentType { TypeOrder, TypeInvoice }
