/*
 * Concatenates getAllProperty for each ParameterDTO in the list, following each with a semicolon.
 * An empty list gives an empty string, and an element of any other type throws ClassCastException.
 */
package qc.dal.util;

import java.util.ArrayList;
import java.util.Iterator;

import qc.dal.dto.ParameterDTO;

public class PrintParameterList {
    
    
    public PrintParameterList() {}
    
    public static String printParameterList(ArrayList colParameter){
        String returnData="";
        Iterator itr=colParameter.iterator();
        ParameterDTO parameterDTO=null;
       while(itr.hasNext()){
            parameterDTO=(ParameterDTO)itr.next();
           returnData+=parameterDTO.getAllProperty()+";";
       }
        return returnData;
    }
}
