// Stand-in for the maker's bean registry (com.adventnet.mfw.bean): looks up the framework's services by name.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;

public class BeanUtil {

    private static Persistence persistence = null;

    /** The service of that name; only the persistence service is served here. */
    public static synchronized Object lookup(String beanName) throws Exception {
        if ("Persistence".equals(beanName)) { // No I18N
            if (persistence == null) {
                persistence = new Persistence();
            }
            return persistence;
        }
        throw new Exception("No bean named " + beanName); // No I18N
    }
}
