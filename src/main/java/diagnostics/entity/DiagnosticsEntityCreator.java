/*
 * Rebuilds FavaDiagnosticsEntity objects from a SafeParcel-encoded Parcel, reading tagged fields
 * up to the end position given by the object header.
 */
package diagnostics.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class DiagnosticsEntityCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
    int firstInt = 0;
    int secondInt = 0;
    String str = null;
    // Fields may arrive in any order; ids 1 and 3 are ints and id 2 a string, unknown ids are
    // skipped, and any absent field stays 0 or null.
    while (parcel.dataPosition() < validateObjectHeader) {
      int readHeader = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(readHeader);
      if (fieldId == 1) {
        firstInt = SafeParcelReader.readInt(parcel, readHeader);
      } else if (fieldId == 2) {
        str = SafeParcelReader.createString(parcel, readHeader);
      } else if (fieldId != 3) {
        SafeParcelReader.skipUnknownField(parcel, readHeader);
      } else {
        secondInt = SafeParcelReader.readInt(parcel, readHeader);
      }
    }
    // Throws if reading stopped anywhere but the header's end position.
    SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
    return new FavaDiagnosticsEntity(firstInt, str, secondInt);
  }

  @Override
  public final Object[] newArray(int size) {
    return new FavaDiagnosticsEntity[size];
  }
}
