/* The details screen of a movie: the same as DetailsTV's, for the "id" extra. */
package org.syrovik.ui.details

class DetailsMovieActivity : DetailsTV()
