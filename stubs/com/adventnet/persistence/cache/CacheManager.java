// Stand-in for the maker's persistence cache (com.adventnet.persistence.cache): the one cache repository, of the class the setting names.
package com.adventnet.persistence.cache;

import com.adventnet.persistence.PersistenceInitializer;

public class CacheManager {

    private static CacheRepository repository = null;

    /** An instance of the class named by "CacheRepositoryClass" in conf/persistence-configurations.conf (CacheRepositoryImpl if none). */
    public static synchronized CacheRepository getCacheRepository() {
        if (repository == null) {
            String className = PersistenceInitializer.getConfigurationValue("CacheRepositoryClass"); // No I18N
            try {
                repository = className == null ? new CacheRepositoryImpl()
                        : (CacheRepository) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the cache repository " + className, e); // No I18N
            }
        }
        return repository;
    }

    /** Whether the repository exists yet (DataAccess drops entries only then). */
    public static synchronized boolean isCreated() {
        return repository != null;
    }
}
