package androidx.databinding;

/**
 * The mapper DataBindingUtil creates (normally generated into the app): the app's mapper, which
 * brings in the library's base-adapters mapper through collectDependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.lorvalia.business.DataBinderMapperImpl());
    }
}
