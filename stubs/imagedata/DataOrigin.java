// Stands for the image loader's data source (Glide's DataSource) under the name the app's code
// uses.
package imagedata;

/**
 * Where a loaded image came from.
 */
public enum DataOrigin {
	LOCAL, REMOTE, DATA_DISK_CACHE, RESOURCE_DISK_CACHE, MEMORY_CACHE
}
