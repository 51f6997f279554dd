package com.zalnoren.mbs.impl.services.core.db;

import com.zalnoren.mbs.services.db.DBManager;

/**
 * Gives access to a {@link DBManager} instance.
 */
public interface DBMAccess {
  /**
   * Set the reference to the {@link DBManager} instance.
   *
   * @param dbm The instance to set.
   */
  void setDBManagerRef(DBManager dbm);
}
