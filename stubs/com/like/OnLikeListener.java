/* Stand-in for LikeButton's listener (see LikeButton.java): told when a tap turns the button on or off. */
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
