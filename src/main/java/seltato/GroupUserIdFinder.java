package seltato;

import java.sql.SQLException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface GroupUserIdFinder {

    @NotNull
    Set<Long> findUserIdsByGroupName(String groupName) throws StatusException, SQLException, ErrorCodeException;
}
