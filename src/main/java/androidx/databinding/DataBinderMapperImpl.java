package androidx.databinding;

/**
 * The app's merged binding mapper that the data-binding build makes: DataBindingUtil loads it by
 * this name and it hands each layout to this library's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.torlalia.commonlibrary.DataBinderMapperImpl());
    }
}
