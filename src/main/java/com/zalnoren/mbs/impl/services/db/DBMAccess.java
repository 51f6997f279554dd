package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DBManager;

public interface DBMAccess {
	
	/**
	 * Allows DBAccess implementation holders to set DBManager reference
	 * @param manager - the DB manager service
	 */	
	public void setDBManagerRef(DBManager manager);
}
