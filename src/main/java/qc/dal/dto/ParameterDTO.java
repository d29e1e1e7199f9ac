/*
 * Holds one parameter as a serial number, a type string, an integer data type and an untyped
 * value. It can be filled through the full constructor, or through the no-argument constructor and
 * then the setters. getAllProperty renders all four fields as text, and PrintParameterList joins
 * that text for a whole list.
 */
package qc.dal.dto;

public class ParameterDTO implements DTO{

    int parameterSrno;
    String parameterType;
    int parameterDataType;
    Object parameterValue;
    
    
    public ParameterDTO(){
    }
        
    public ParameterDTO(int parameterSrno, String parameterType, int parameterDataType, Object parameterValue){
        this.parameterSrno=parameterSrno;
        this.parameterType=parameterType;
        this.parameterDataType=parameterDataType;
        this.parameterValue=parameterValue;
    }

    public int getParameterSrno() {
        return parameterSrno;
    }

    public void setParameterSrno(int parameterSrno) {
        this.parameterSrno = parameterSrno;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public int getParameterDataType() {
        return parameterDataType;
    }

    public void setParameterDataType(int parameterDataType) {
        this.parameterDataType = parameterDataType;
    }

    public Object getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(Object parameterValue) {
        this.parameterValue = parameterValue;
    }
    
    /**
     * The text starts with CRLF so that concatenated parameters each begin on a new line. For
     * example, serial 1, type IN, data type 12 and value 5 give "\r\nSerial= 1,Type= IN,DataType=
     * 12,Value= 5."; a null value prints as null.
     */
    public String getAllProperty(){
        String allPropertyNameAndvalue="\r\n";
        allPropertyNameAndvalue += "Serial= "+parameterSrno +",";
        allPropertyNameAndvalue += "Type= "+parameterType +",";
        allPropertyNameAndvalue += "DataType= "+parameterDataType +",";
        allPropertyNameAndvalue += "Value= "+parameterValue +".";        
        return allPropertyNameAndvalue;
    
    }

}
