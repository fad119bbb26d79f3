package in.dorsanex.effortplus;

import java.io.File;
import java.lang.reflect.Field;

/** The app's DAOs and database holders keep the context and database of an earlier test. */
final class Singletons {

    /** Clears the database holders (the staging handle too) and every DAO of the dao package that keeps an instance. */
    static void reset() throws Exception {
        reset(EffortDatabaseHelper.class, DatabaseManager.class);
        // the staging handle that an earlier test left open would stand for any path
        DatabaseHolder.forgetDatabase();
        String[] daos = new File("src/main/java/in/dorsanex/effortplus/dao").list();
        for (String dao : daos) {
            if (!dao.matches("\\w+\\.java")) {
                continue;
            }
            try {
                reset(Class.forName("in.dorsanex.effortplus.dao." + dao.replace(".java", "")));
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                // left out of the build, or a DAO without a kept instance
            }
        }
    }

    static void reset(Class<?>... holders) throws Exception {
        for (Class<?> holder : holders) {
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
