package album;

import java.util.ArrayList;

/**
 * One album of the image picker: its name, the id of the image that stands as its cover, and the
 * positions of its images in the picker's list of all images. Albums are equal when their names
 * are, so images can be grouped by name.
 */
public class AlbumInfo {
    private final String name;
    private final long coverImageId;
    private final boolean allImages;
    private final ArrayList<Integer> imageIndexs = new ArrayList<Integer>();

    public AlbumInfo(String name, long coverImageId, boolean allImages) {
        this.name = name;
        this.coverImageId = coverImageId;
        this.allImages = allImages;
    }

    public String getName() {
        return name;
    }

    public long getCoverImageId() {
        return coverImageId;
    }

    /** Whether this is the album of all images, which keeps no positions of its own. */
    public boolean isAllImages() {
        return allImages;
    }

    public ArrayList<Integer> getImageIndexs() {
        return imageIndexs;
    }

    public void addImageIndex(int position) {
        imageIndexs.add(position);
    }

    public int getCount() {
        return imageIndexs.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AlbumInfo)) {
            return false;
        }
        AlbumInfo other = (AlbumInfo) o;
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
