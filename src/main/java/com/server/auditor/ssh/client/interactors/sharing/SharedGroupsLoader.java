/*
 * Bridges a Java callback interface to the Kotlin lambdas of TeamDataRepository: load starts the
 * read, and the repository reports the groups to onSharedGroupsLoaded, or a failure to
 * onTrialDataFailed, on the main thread.
 */
package com.server.auditor.ssh.client.interactors.sharing;

import com.server.auditor.ssh.client.data.team.TeamDataRepository;
import com.server.auditor.ssh.client.fragments.hostngroups.SharedGroup;

import java.util.List;

import kotlin.Unit;

/**
 * Loads the shared groups and reports them, or the failure, on the main thread.
 */
public class SharedGroupsLoader {

    public interface SharedGroupsCallbacks {
        void onSharedGroupsLoaded(List<SharedGroup> sharedGroups);

        void onTrialDataFailed();
    }

    private final TeamDataRepository repository;
    private final SharedGroupsCallbacks callbacks;

    public SharedGroupsLoader(TeamDataRepository repository, SharedGroupsCallbacks callbacks) {
        this.repository = repository;
        this.callbacks = callbacks;
    }

    public void load() {
        repository.loadSharedGroups(groups -> {
            callbacks.onSharedGroupsLoaded(groups);
            // A Kotlin function type that returns Unit needs Unit.INSTANCE returned from a Java
            // lambda.
            return Unit.INSTANCE;
        }, () -> {
            callbacks.onTrialDataFailed();
            return Unit.INSTANCE;
        });
    }
}
