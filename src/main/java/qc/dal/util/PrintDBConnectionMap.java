package qc.dal.util;

import java.util.Iterator;
import java.util.Map;

public class PrintDBConnectionMap {
    
    /**
     * Appends each entry as "KEY= value;". An empty map gives "".
     */
    public static String printMap(Map connectionMap){
        String returnData="";
        Iterator itr=connectionMap.entrySet().iterator();
        Map.Entry entry=null;
       while(itr.hasNext()){
            entry=(Map.Entry)itr.next();
           returnData+=entry.getKey()+"= "+entry.getValue()+";";
       }
        return returnData;
    }
}
