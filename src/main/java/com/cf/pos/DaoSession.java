package com.cf.pos;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;

import w2.d_2;

import x2.a_2;

public class DaoSession extends AbstractDaoSession {

    private final a_2 userDaoConfig;

    private final UserDao userDao;

    public DaoSession(Database db, d_2 type, Map<Class<? extends AbstractDao<?, ?>>,
            a_2>daoConfigMap) {
        super(db);

        // The config is cloned so that setting the type here leaves the master's shared map
        // unchanged.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.d(type);

        userDao = new UserDao(userDaoConfig, this);

        registerDao(User.class, userDao);
    }
    
    public void clear() {
        // Acts only on this session's cloned config.
        userDaoConfig.a();
    }

    public UserDao getUserDao() {
        return userDao;
    }

}
