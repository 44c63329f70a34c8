package zalnorix.storagechooser;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import java.util.List;

import app.clean.ChooserCallback;
import app.clean.ChooserOptions;
import app.clean.R;

/**
 * Holds the storage chooser configuration types.
 */
public class StorageChooser {

    /**
     * Static, so it is shared by every chooser in the process; it starts as null until assigned.
     */
    public static String rootPath = null;

    /**
     * Builder used to pass configuration to the chooser.
     */
    public static class Builder {

        private Activity activity;
        private boolean hideEmpty = false;
        private boolean multiSelect = false;
        private boolean showHidden = false;
        private boolean showSize = false;
        private boolean showDate = false;
        private boolean useSdCard = false;
        private boolean showThumbnails = false;
        private boolean singleFile = false;
        /**
         * The icon border width defaults to 2 when setBorderWidth is never called.
         */
        private float borderWidth = 2f;
        private boolean allowSort = false;
        private ChooserCallback callback;
        private String startPath;
        private ColorConfig colorConfig;
        private boolean sortDescending = false;
        private boolean showBreadcrumbs = false;
        private boolean autoSelect = false;
        private FileType fileType;

        /**
         * The fragment manager, header, file visibility and filters go straight into this options
         * object. The other setters only keep their value in builder fields.
         */
        ChooserOptions options = new ChooserOptions();

        /**
         * @param activity the activity used by the chooser.
         * @return builder object for chaining.
         */
        public Builder setActivity(Activity activity){
            this.activity = activity;
            return this;
        }

        /**
         * @param fragmentManager fragment manager of associated activity.
         * @return builder object for chaining.
         */
        public Builder setFragmentManager(FragmentManager fragmentManager){
            options.setFragmentManager(fragmentManager);
            return this;
        }

        /**
         * @param multiSelect enables multiSelect of items
         * @return Builder object for chaining
         */
        public Builder setMultiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return this;

        }

        /**
         * @param show this parameter set to true displays hidden files/folders
         *             on the file explorer
         * @return Builder object for chaining
         * <p/>
         */
        public Builder setShowHidden(boolean show) {
            showHidden = show;
            return this;

        }

        /**
         * @param borderWidth this parameter sets the border width for file icons
         * @return Builder object for chaining
         */
        public Builder setBorderWidth(float borderWidth) {
            this.borderWidth = borderWidth;
            return this;

        }

        /**
         * @param allowSort this parameter enables sorting of files.
         * @return Builder object for chaining
         */
        public Builder setAllowSort(boolean allowSort){
            this.allowSort = allowSort;
            return this;
        }

        /**
         * @param color header color
         * @param text Header text
         * @return Builder object for chaining.
         */
        public Builder setHeader(int color, String text){
            // Color and text are stored together, so each call replaces both.
            options.setHeaderColor(color);
            options.setHeaderText(text);
            return this;
        }

        /**
         * @param showSize this parameter set to true will display the sizes of the files
         * @return Builder object for chaining
         */
        public Builder setShowSize(boolean showSize) {
            this.showSize = showSize;
            return this;
        }

        /**
         * @param showDate this parameter set to true will display the dates of the files
         * @return Builder object for chaining
         */
        public Builder setShowDate(boolean showDate) {
            this.showDate = showDate;
            return this;
        }

        /**
         * @param useSdcard useSdcard if set true will load the path to external SDcard (if present)
         * @return Builder object for chaining
         */
        public Builder setUseSdCard(boolean useSdcard) {
            this.useSdCard = useSdcard;
            return this;
        }

        /**
         * @param path path to start from.
         * @return Builder object for chaining
         */
        public Builder setStartPath(String path){
            startPath = path;
            return this;
        }

        /**
         * @param config color config.
         * @return Builder object for chaining
         */
        public Builder setColorConfig(ColorConfig config){
            colorConfig = config;
            return this;
        }

        /**
         * @param showThumbnails true to show thumbnails for files
         * @return Builder object for chaining
         */
        public Builder setShowThumbnails(boolean showThumbnails){
            this.showThumbnails = showThumbnails;
            return this;
        }

        /**
         * @param callback callback object for the chooser.
         * @return Builder object for chaining
         */
        public Builder setCallback(ChooserCallback callback){
            this.callback = callback;
            return this;
        }

        /**
         * Chooses one of the FileType categories; it stays null unless set.
         */
        public Builder setFileType(FileType fileType){
            this.fileType = fileType;
            return this;
        }

        /**
         * Turns off showing files.
         * @return Builder object for chaining
         */
        public Builder withoutFiles(){
            // A later call to setFilters turns files back on, since the last call wins.
            options.setShowFiles(false);
            return this;
        }

        /**
         * This forces files to be shown, so an earlier withoutFiles is undone. A later
         * withoutFiles hides files again but leaves these filters in place.
         */
        public Builder setFilters(List<String> filteredFiles){
            options.setShowFiles(true);
            options.setFilters(filteredFiles);
            return this;
        }

        public Builder setShowBreadcrumbs(boolean showBreadcrumbs){
            this.showBreadcrumbs = showBreadcrumbs;
            return this;
        }
    }

    /**
     * Color settings; getColors returns the palette given to setColors, else the default light
     * palette from resources.
     */
    public static class ColorConfig{
        /**
         * getColors needs this context; a ColorConfig built with a null context throws
         * NullPointerException there.
         */
        Context context;
        int[] colors;
        public ColorConfig(Context context){
            this.context = context;
        }

        /**
         * Without a palette of its own, the resource array is read again on every call.
         */
        public int[] getColors(){
            return colors != null ? colors : context.getResources().getIntArray(R.array.default_light);
        }

        public void setColors(int[] colors){
            this.colors = colors;
        }
    }

    /**
     * These are the file categories a chooser can be given through setFileType.
     */
    public enum FileType{
        VIDEO, AUDIO, DOCS, IMAGES, ARCHIVE
    }
}
