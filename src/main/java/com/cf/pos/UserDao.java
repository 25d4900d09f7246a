/*
 * Maps User objects to rows of the Security_Users table for greenDAO, with thirteen string columns
 * and no primary key. Each Property holds a column's ordinal and name. Both bindValues overloads
 * write the fields to 1-based statement parameters in ordinal order, and readEntity reads them
 * back from cursor columns starting at a given offset. With a Void key type, every key method
 * returns null or false, so entities carry no key that greenDAO can use to find their row.
 */
package com.cf.pos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The Void key type means the key methods below never yield a value.
 */
public class UserDao extends AbstractDao<User, Void> {
	public static final String TABLENAME = "Security_Users";

	public UserDao(DaoConfig config) {
		super(config);
	}

	public UserDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/**
	 * Properties of entity User.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * The first number is the column ordinal used by readEntity and bindValues, false marks
		 * the column as not a key, and the last string is the SQL column name, which can differ
		 * from the property name, as with CounterIDS and COUNTER_IDS.
		 */
		public final static Property UserID = new Property(0, String.class, "UserID", false, "UserID");
		public final static Property UserName = new Property(1, String.class, "UserName", false, "UserName");
		public final static Property Password = new Property(2, String.class, "Password", false, "PASSWORD");
		public final static Property FirstName = new Property(3, String.class, "FirstName", false, "FirstName");
		public final static Property LastName = new Property(4, String.class, "LastName", false, "LastName");
		public final static Property Address = new Property(5, String.class, "Address", false, "ADDRESS");
		public final static Property Phone = new Property(6, String.class, "Phone", false, "PHONE");
		public final static Property FAX = new Property(7, String.class, "FAX", false, "FAX");
		public final static Property Active = new Property(8, String.class, "Active", false, "ACTIVE");
		public final static Property Member = new Property(9, String.class, "Member", false, "MEMBER");
		public final static Property Counter = new Property(10, String.class, "Counter", false, "COUNTER");
		public final static Property CounterIDS = new Property(11, String.class, "CounterIDS", false, "COUNTER_IDS");
		public final static Property MemberIDS = new Property(12, String.class, "MemberIDS", false, "MEMBER_IDS");
	}

	/**
	 * Binds through greenDAO's DatabaseStatement wrapper, while the overload below binds the
	 * platform SQLiteStatement in the same order.
	 */
	@Override
	protected final void bindValues(DatabaseStatement stmt, User entity) {
		// Statements are reused, so old bindings are cleared first; a null field is then left
		// unbound and stored as SQL NULL rather than a value from an earlier entity.
		stmt.clearBindings();
		String userid = entity.getUserID();
		if (userid != null) {
			// Parameter indexes are 1-based, one higher than the Property ordinal: UserID is
			// ordinal 0 and parameter 1.
			stmt.bindString(1, userid);
		}
		String username = entity.getUserName();
		if (username != null) {
			stmt.bindString(2, username);
		}
		String password = entity.getPassword();
		if (password != null) {
			stmt.bindString(3, password);
		}
		String firstname = entity.getFirstName();
		if (firstname != null) {
			stmt.bindString(4, firstname);
		}
		String lastname = entity.getLastName();
		if (lastname != null) {
			stmt.bindString(5, lastname);
		}
		String address = entity.getAddress();
		if (address != null) {
			stmt.bindString(6, address);
		}
		String phone = entity.getPhone();
		if (phone != null) {
			stmt.bindString(7, phone);
		}
		String fax = entity.getFAX();
		if (fax != null) {
			stmt.bindString(8, fax);
		}
		String active = entity.getActive();
		if (active != null) {
			stmt.bindString(9, active);
		}
		String member = entity.getMember();
		if (member != null) {
			stmt.bindString(10, member);
		}
		String counter = entity.getCounter();
		if (counter != null) {
			stmt.bindString(11, counter);
		}
		String counterids = entity.getCounterIDS();
		if (counterids != null)
			stmt.bindString(12, counterids);
		String memberids = entity.getMemberIDS();
		if (memberids != null)
			stmt.bindString(13, memberids);
	}

	/**
	 * There is no key to copy back after an insert, so the SQLite row id is ignored.
	 */
	@Override
	protected final Void updateKeyAfterInsert(User entity, long rowId) {
		// Unsupported or missing PK type
		return null;
	}

	@Override
	public Void getKey(User entity) {
		return null;
	}

	/**
	 * Returns false for every entity, so greenDAO has no key to look an entity up by.
	 */
	@Override
	public boolean hasKey(User entity) {
		return false;
	}

	@Override
	protected final boolean isEntityUpdateable() {
		// Lets greenDAO refresh an existing User object when readEntity runs with that object.
		return true;
	}

	/**
	 * Must bind the same columns in the same order as the DatabaseStatement overload, or the two
	 * paths would store different rows.
	 */
	@Override
	protected final void bindValues(SQLiteStatement stmt, User entity) {
		stmt.clearBindings();
		String userid = entity.getUserID();
		if (userid != null) {
			stmt.bindString(1, userid);
		}
		String username = entity.getUserName();
		if (username != null) {
			stmt.bindString(2, username);
		}
		String password = entity.getPassword();
		if (password != null) {
			stmt.bindString(3, password);
		}
		String firstname = entity.getFirstName();
		if (firstname != null) {
			stmt.bindString(4, firstname);
		}
		String lastname = entity.getLastName();
		if (lastname != null) {
			stmt.bindString(5, lastname);
		}
		String address = entity.getAddress();
		if (address != null) {
			stmt.bindString(6, address);
		}
		String phone = entity.getPhone();
		if (phone != null) {
			stmt.bindString(7, phone);
		}
		String fax = entity.getFAX();
		if (fax != null) {
			stmt.bindString(8, fax);
		}
		String active = entity.getActive();
		if (active != null) {
			stmt.bindString(9, active);
		}
		String member = entity.getMember();
		if (member != null) {
			stmt.bindString(10, member);
		}
		String counter = entity.getCounter();
		if (counter != null) {
			stmt.bindString(11, counter);
		}
		String counterids = entity.getCounterIDS();
		if (counterids != null)
			stmt.bindString(12, counterids);
		String memberids = entity.getMemberIDS();
		if (memberids != null)
			stmt.bindString(13, memberids);
	}

	@Override
	public User readEntity(Cursor cursor, int offset) {
		User entity = new User();
		readEntity(cursor, entity, offset);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, User entity, int offset) {
		// offset is where this entity's columns begin in the cursor, so it also works in joined
		// queries; column offset + n holds the field with Property ordinal n.
		entity.setUserID(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
		entity.setUserName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setFirstName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setLastName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setAddress(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setPhone(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setFAX(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
		entity.setActive(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setMember(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setCounter(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
		entity.setCounterIDS(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
		entity.setMemberIDS(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
	}

	@Override
	public Void readKey(Cursor cursor, int offset) {
		return null;
	}
}
