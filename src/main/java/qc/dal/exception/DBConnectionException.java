/*
 * Checked exception type with a no-argument constructor and a message constructor; it adds no
 * state of its own.
 */
package qc.dal.exception;

public class DBConnectionException extends Exception{

    public  DBConnectionException(){
        super();
    }
    
    public DBConnectionException(String msg){
        super(msg);
    }

}
