/*
 * Pairs a favorite flag with an optional favorite count and gives them value-based equality and a
 * text form.
 */
package app.anime;

public final class AnimeFavoriteResult {

    public final boolean favorite;

    /**
     * May be null, and equals, hashCode and toString all accept that.
     */
    public final Long favoriteCount;



    public AnimeFavoriteResult(boolean fav, Long count) {

        this.favorite = fav;
        this.favoriteCount = count;

    }

    public final boolean getFavorite() {

        return this.favorite;

    }

    @Override
    public String toString() {

        boolean favorite = this.favorite;

        Long favoriteCount = this.favoriteCount;

        StringBuilder sb = new StringBuilder("AnimeFavoriteResult(favorite=");

        sb.append(favorite);
        sb.append(", favoriteCount=");

        sb.append(favoriteCount);

        sb.append(")");

        return sb.toString();

    }

    @Override
    public int hashCode() {

        var result = Boolean.hashCode(this.favorite) * 31;

        Long favoriteCount = this.favoriteCount;

        // A null count adds 0, so true with null hashes to Boolean.hashCode(true) * 31.
        return result + (favoriteCount == null ? 0 : favoriteCount.hashCode());

    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {

            return true;

        }

        if (!(other instanceof AnimeFavoriteResult)) {

            return false;

        }

        AnimeFavoriteResult other2 = (AnimeFavoriteResult) other;

        if (this.favorite != other2.favorite) {

            return false;

        }

        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.favoriteCount, other2.favoriteCount)) {

            return false;

        }

        return true;

    }

}
