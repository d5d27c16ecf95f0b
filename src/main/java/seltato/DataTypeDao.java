package seltato;

import java.sql.Connection;
import java.util.function.BiFunction;

import welroren.bo.DataType;
import welroren.user.bo.IdProfile;

public class DataTypeDao extends BusinessLogic<DataType> {
    
    /**
     * The IDs are boxed Integers and are unboxed when getDataTypeId returns them as int.
     */
    public static final Integer STRING_TYPE_ID = 1;
    public static final Integer BOOLEAN_TYPE_ID = 2;
    public static final Integer NUMERIC_TYPE_ID = 3;
    public static final Integer DATE_TYPE_ID = 4;
    public static final Integer USER_TYPE_ID = 5;
    public static final Integer MULTILINE_TYPE_ID = 6;
    public static final Integer CHOICE_TYPE_ID = 7;
    
    /**
     * Returns the name of a certain data type as lower case string.
     *
     * @param idDataType ID of a data type
     * @return the name of the data type
     * @throws StatusException if the data type ID is not known
     */
    public static String getDataTypeName(int idDataType) throws StatusException {
        // Any ID without a case below throws StatusException.
        switch (idDataType) {
        case 1:
            return "string";
        case 2:
            return "boolean";
        case 3:
            return "numeric";
        case 4:
            return "date";
        case 5:
            return "user";
        case 6:
            return "multilinestring";
        case 7:
            return "choice";
        default:
            throw new StatusException("Unknown datatype id " + idDataType);
        }
    }

    /**
     * Returns the ID of the data type with a certain name.
     *
     * @param dataTypeName The name of the data type, or null, for which the ID is returned.
     *                     (This is a case-insensitive string.)
     * @return the ID of the data type for the given description.
     * If the given description is null or empty, STRING_TYPE_ID is returned.
     * If there is no data type registered with that description, an exception is thrown
     * @throws StatusException if the data type description is not known
     */
    public static int getDataTypeId(String dataTypeName) throws StatusException {
        // get the data type
        if (StringUtils.isNullOrEmpty(dataTypeName)) {
            // Null or empty names default to the string type, ID 1.
            return STRING_TYPE_ID;
        }
        // Lowercasing makes the match case-insensitive, so "Date" yields 4.
        switch (dataTypeName.toLowerCase()) {
        case "string":
            return STRING_TYPE_ID;
        case "boolean":
            return BOOLEAN_TYPE_ID;
        case "numeric":
            return NUMERIC_TYPE_ID;
        case "date":
            return DATE_TYPE_ID;
        case "user":
            return USER_TYPE_ID;
        case "multilinestring":
            return MULTILINE_TYPE_ID;
        case "choice":
           return CHOICE_TYPE_ID;
        default:
            throw new StatusException("Unknown datatype description " + dataTypeName);
        }
    }

    public DataTypeDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }
    
    @Override
    protected DataType newBo() {
        return new DataType();
    }

    /**
     * This is a generic method to validate a string value with a specific data type.
     *     
     * @param value  string representation of a variable.
     * @param dataType  one the defined data types
     * @param ownerId  only needed for user data type
     * @param userLookupFun  only needed for user data type, callback to convert a string into a user profile   
     * @param con the connection to the database (not used)
     * @throws StatusException if the string cannot be parsed as the data type.
     */
    public void validateValue(
            String value, 
            int dataType, 
            Long ownerId, 
            BiFunction<String, Long, IdProfile> userLookupFun, 
            Connection con) throws StatusException {
        // Types without a case here, such as 1, 6 and 7, accept any value. The connection is never
        // used.
        switch (dataType) {
            case 2: //boolean
                // The value is lowercased first, so "TRUE" is checked as "true".
                if (!StringUtils.isBoolean(value.toLowerCase(), true)) {
                    throw new StatusException("Cannot parse  '" + value + "' probably it is not a boolean value.");
                }
                break;
            case 3: //numeric
                // parse as long, otherwise as double
                try {
                    // Whole numbers within long range pass here. Others fall back to
                    // Double.parseDouble, which also accepts "1.5", "1e3", "NaN" and "Infinity".
                    Long.parseLong(value);
                } catch (NumberFormatException ex) {
                    try {
                        Double.parseDouble(value);
                    } catch (NumberFormatException exx) {
                        throw new StatusException("Cannot parse  '" + value + "' probably it is not an number.", exx);
                    }
                }
                break;
            case 4: // date
                // The StatusException thrown for a null parse result is caught by the catch below
                // and rethrown wrapped, so callers always see the wrapped form.
                try {
                    if (DateUtils.parseDate(value) == null) {
                        throw new StatusException("Cannot parse  '" + value + "' probably it is not a date value.");
                    }
                } catch (Exception ex) {
                    throw new StatusException("Cannot parse  '" + value + "' probably it is not a date value.", ex);
                }
                break;
            case 5: // user
                // is the user valid?
                IdProfile user = (userLookupFun != null) ? userLookupFun.apply(value, ownerId) : null;
                // Without a lookup function every user value fails. ownerId is passed to the
                // lookup unchanged.
                if (user == null) {
                    throw new StatusException("Cannot parse  '" + value + "' probably it is not a valid user.");
                }
                break;
            default:
                break;
        }
    }
}
