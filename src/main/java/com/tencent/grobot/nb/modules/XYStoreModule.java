/*
 * Persists timestamped string values from script code through NBDataTabel and reads them back,
 * partitioned by a key built from the current account id and a group name. save and loadMsg are
 * the same as their WithGroup forms with the group "default". The table object is created lazily
 * by whichever operation runs first and then reused. Results carry code as a string: "0" on
 * success and "1" when a load finds nothing.
 */
package com.tencent.grobot.nb.modules;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.common.TLog;
import com.tencent.grobot.nb.db.NBDataTabel;
import com.tencent.grobot.nb.model.NBStoreModel;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.util.ArrayList;
import java.util.List;

@HippyNativeModule(name = XYStoreModule.CLASSNAME)
public class XYStoreModule extends HippyNativeModuleBase {

    public static final String CLASSNAME = "XYStoreModule";

    /**
     * Created on demand by each method rather than in the constructor, and all later calls share
     * the instance.
     */
    public NBDataTabel nbDataTabel;




    public XYStoreModule(HippyEngineContext context) {
        super(context);
        TLog.e(CLASSNAME, "Enter");
    }


    @HippyMethod(name = "delete")
    public void delete(long start, Promise promise) {
        TLog.e(CLASSNAME, "delete ");
        if (nbDataTabel == null) {
            nbDataTabel = new NBDataTabel();
        }
        // Deletes by account id and start alone, with no group, whereas load and save use
        // getStoreKey.
        nbDataTabel.deleteData(GRobotApplication.getInstance().getAccountId(), start);
        HippyMap hippyMap = new HippyMap();
        // Resolves code "0" on every call without reading any result from deleteData.
        hippyMap.pushString("code","0");
        promise.resolve(hippyMap);
    }




    @HippyMethod(name = "loadMsg")
    public void loadMsg(int size, long start, Promise promise) {
        loadMsgWithGroup(size, "default", start, promise);
    }

    @HippyMethod(name = "loadMsgWithGroup")
    public void loadMsgWithGroup(int size, String group, long start, Promise promise) {
        TLog.e(CLASSNAME, "loadMsg : timestamp = " + start);
        if (nbDataTabel == null) {
            nbDataTabel = new NBDataTabel();
        }
        // Passes start and size straight to getDatasFromDB for this group's key. Each returned
        // record is sent as a {timestamp, value} map inside an array.
        List<NBStoreModel> nbDataList = nbDataTabel.getDatasFromDB(getStoreKey(group), start, size);
        // Null and empty lists both reject with code "1", so script receives an empty page as a
        // rejection.
        if (nbDataList != null && nbDataList.size() > 0) {
            HippyArray hippyArray = new HippyArray();
            for (NBStoreModel model : nbDataList) {
                HippyMap hippyMap = new HippyMap();
                hippyMap.pushLong("timestamp", model.timestamp);
                hippyMap.pushString("value", model.value);
                hippyArray.pushMap(hippyMap);
            }
            promise.resolve(hippyArray);
        } else {
            HippyMap hippyMap = new HippyMap();
            hippyMap.pushString("code","1");
            promise.reject(hippyMap);
        }

    }


    @HippyMethod(name = "save")
    public void save(HippyArray hippyArray, Promise promise) {
        saveWithGroup(hippyArray, "default", promise);
    }

    @HippyMethod(name = "saveWithGroup")
    public void saveWithGroup(HippyArray hippyArray, String group, Promise promise) {
        TLog.e(CLASSNAME, "saveWithGroup : size = " + (hippyArray == null ? 0 : hippyArray.size()));
        if (nbDataTabel == null) {
            nbDataTabel = new NBDataTabel();
        }
        // Every call resolves with code "0". Null or empty input does so without touching the store.
        HippyMap result = new HippyMap();
        result.pushString("code","0");
        if (hippyArray == null || hippyArray.size() == 0) {
            promise.resolve(result);
            return;
        }
        List<NBStoreModel> msgList = new ArrayList<>();
        for (int i=0;i<hippyArray.size();i++) {
            HippyMap hippyMap = hippyArray.getMap(i);
            if (hippyMap != null) {
                NBStoreModel dataModel = new NBStoreModel();
                // Adds the array index to each timestamp so records in one batch get distinct
                // values: three entries all stamped 1000 are saved as 1000, 1001 and 1002. The
                // index still advances past null entries, so a skipped slot leaves a gap.
                dataModel.timestamp = hippyMap.getLong("timestamp")+i;
                dataModel.value = hippyMap.getString("value");
                msgList.add(dataModel);
            }
        }
        // Skips the database call when every entry was null.
        if (msgList.size() > 0) {
            nbDataTabel.saveDatasToDB(getStoreKey(group), msgList);
        }
        promise.resolve(result);

    }

    /**
     * Account id "42" and group "default" give "42_default". A null account id gives
     * "null_default" through string concatenation.
     */
    public String  getStoreKey(String group) {
        String accountId = GRobotApplication.getInstance().getAccountId();
        return accountId +"_"+ group;
    }


}
