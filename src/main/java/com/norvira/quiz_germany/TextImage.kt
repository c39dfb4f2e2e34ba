/*
 * Pairs a text with an image string in one immutable value, comparing equal field by field.
 */
package com.norvira.quiz_germany

data class TextImage(
	val text: String,
	val image: String
) {
}
