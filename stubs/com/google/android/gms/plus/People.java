// Stand-in for Play services Google+ (com.google.android.gms.plus.People, the type of Plus.PeopleApi).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.plus.model.people.Person;

public final class People {
    /** The connected account as a person, or null when not connected. */
    public Person getCurrentPerson(GoogleApiClient client) {
        String name = client.getAccountName();
        return name == null ? null : new Person(name);
    }

    public static class LoadPeopleResult implements Result {
    }
}
