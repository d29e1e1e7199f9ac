package qc.dal.stubs;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for an application server's JNDI naming, for the tests only: chosen through the
 * java.naming.factory.initial property, its contexts share one in-memory table of names and
 * know only bind and lookup.
 */
public class MemoryInitialContextFactory implements InitialContextFactory {

	private static final Hashtable bindings = new Hashtable();

	public Context getInitialContext(Hashtable environment) throws NamingException {
		return new InitialContext(true) {

			public void bind(String name, Object object) {
				bindings.put(name, object);
			}

			public Object lookup(String name) throws NamingException {
				if (!bindings.containsKey(name)) {
					throw new NameNotFoundException(name);
				}
				return bindings.get(name);
			}
		};
	}
}
