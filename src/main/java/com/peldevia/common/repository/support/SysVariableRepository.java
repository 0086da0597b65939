/*
 * Maps the b_variable table, keyed by variableId and ordered by variableId descending, onto the
 * shared JDBC repository base with no further queries or methods.
 */
package com.peldevia.common.repository.support;

import com.peldevia.common.repository.DataRepositoryJDBC;

import org.springframework.stereotype.Repository;

@Repository("sysVariableRepository")
public class SysVariableRepository extends DataRepositoryJDBC {

    public SysVariableRepository() {
        this(0, "system");
    }

    public SysVariableRepository(int clientId, String caller) {
        super(clientId, caller);
        this.masterTable = "b_variable";
        this.masterTablePK = "variableId";
        setUpTableColumns();
        setOrderBy("variableId desc");        
    }
    
}
