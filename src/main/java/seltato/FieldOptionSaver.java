package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.Field;
import welroren.forms.bo.FieldOption;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FieldOptionSaver {

	@Injectable
	private FieldDao validator;
	
	@Injectable
	private FieldOptionDao optionStore;
	
	/**
	 * The field is validated before any option is touched, so a validation failure leaves the
	 * options unlinked and unsaved; each option takes the field's current id.
	 */
	public Field saveFieldWithOptions(@NotNull Field field, @Nullable List<FieldOption> options) throws DaoException {
		validator.save(field);
		if (options != null) {
			options.forEach(option -> {
				// link each option to the field's id
				option.setFieldId(field.getId());
			});
			optionStore.saveAll(options);
		}
		// only in non-error case we return the field
		return field;
	}

	
}
