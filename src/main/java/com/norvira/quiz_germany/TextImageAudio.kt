/*
 * Holds a text, an image and an audio string together, comparing equal field by field.
 */
package com.norvira.quiz_germany

data class TextImageAudio(
	val text: String,
	val image: String, 
	val audio: String  		
) {
}
