package model;

import java.util.ArrayList;

/**
 * A named list of images, such as the backgrounds.
 */
public class ImageList extends ArrayList<ImageItem> {
}
