package br.com.galrivik.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

/**
 * The program's database: the persistence unit "galrivik" (META-INF/persistence.xml), whose JDBC URL
 * the system property galrivik.db.url overrides.
 */
public class JpaUtil {

	private static EntityManagerFactory factory;

	private static synchronized EntityManagerFactory getFactory() {
		if (factory == null) {
			Map<String, Object> props = new HashMap<>();
			if (System.getProperty("galrivik.db.url") != null) {
				props.put("jakarta.persistence.jdbc.url", System.getProperty("galrivik.db.url"));
			}
			factory = Persistence.createEntityManagerFactory("galrivik", props);
		}
		return factory;
	}

	/** Runs work in one transaction of a new EntityManager and returns its result. */
	public static <T> T executar(Function<EntityManager, T> work) {
		EntityManager em = getFactory().createEntityManager();
		try {
			em.getTransaction().begin();
			T result = work.apply(em);
			em.getTransaction().commit();
			return result;
		} finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}
}
