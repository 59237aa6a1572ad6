/* Stand-in for the Baidu location SDK: the options of a LocationClient. The stand-in's one fix
 * does not depend on them, so they are not kept. */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
    }

    public void setCoorType(String coorType) {
    }

    public void setTimeOut(int timeOut) {
    }
}
