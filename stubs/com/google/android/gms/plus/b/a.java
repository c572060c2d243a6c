// Stand-in for Play services Google+ (obfuscated name of com.google.android.gms.plus.People.LoadPeopleResult, as the
// callers write it).
package com.google.android.gms.plus.b;

import com.google.android.gms.common.api.h;

public class a implements h {
}
