/*
 * Request-scoped CRUD service for Person rows, where AbstractCrudService works through the
 * PersonDao2 business logic, new Person objects and the injected connection, and PersonDao's
 * findPerson rests on the inherited findById.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.Person;

/**
 * Implementation for a dao to access the person table
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class PersonDaoImpl extends AbstractCrudService<Person> implements PersonDao {
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<Person> getDao() {
        return BusinessLogicRegistry.getInstance(PersonDao2.class);
    }

    @Override
    protected Person newEntity() {
        return new Person();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
