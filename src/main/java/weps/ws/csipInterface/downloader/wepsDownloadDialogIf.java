package weps.ws.csipInterface.downloader;

public interface wepsDownloadDialogIf {
       /**
     * set maximum speed to put on progress bar
     * @param max 
     */
    void setSpeedMax(float max);

    /**
     * set speed during download
     * @param speed 
     */
    void setSpeed(float speed);

    /**
     * start timing speed
     */
    void startSpeedTimer();
    
    /**
     * stop timing speed and compute speed
     * @param fileSize 
     */
    void stopSpeedTimer(long fileSize);

    void setSpeedIndeterminate(boolean indeterminate);

    /**
     * set max for download progress bar
     * @param max number of files in download
     */
    void setProgressMax(int max);

    /**
     * set/advance overall download number 
     * @param progress number of files downloaded
     */
    void setProgress(int progress);
    /**
     * indicate that download is complete
     */
    void  setProgressComplete();

    void setProgressIndeterminate(boolean indeterminate);

    /**
     * update information message in dialog
     * @param msg 
     */
    void appendMsgTxt(String msg);
}
