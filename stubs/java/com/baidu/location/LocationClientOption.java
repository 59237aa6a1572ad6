/* Stand-in for the Baidu location SDK: the options of a LocationClient (kept, not needed by the stand-in). */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    LocationMode locationMode;
    boolean isNeedAddress;
    boolean ignoreKillProcess;
    boolean ignoreCacheException;
    String coorType;
    int timeOut;

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
        this.ignoreKillProcess = ignoreKillProcess;
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
        this.ignoreCacheException = ignoreCacheException;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }
}
