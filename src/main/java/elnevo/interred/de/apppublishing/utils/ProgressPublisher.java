package elnevo.interred.de.apppublishing.utils;

/**
 * Receives the progress of NetworkUtils.writeFromRemoteToFile and tells it when to stop.
 */
public interface ProgressPublisher {

    /**
     * @param progress for example "25,00 %"
     * @param downloadJustStarted true only on the first report of a download
     */
    void publishProgress(String progress, boolean downloadJustStarted);

    boolean hasBeenCancelled();
}
