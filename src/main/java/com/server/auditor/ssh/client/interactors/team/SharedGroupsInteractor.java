/*
 * Bridges a Java callback interface to the Kotlin lambdas of SharedGroupsRepository: load starts
 * the read, and the repository reports the members to onTeamMembersLoaded, or a failure to
 * onTeamMembersLoadFailed, on the main thread.
 */
package com.server.auditor.ssh.client.interactors.team;

import com.server.auditor.ssh.client.data.sharing.SharedGroupsRepository;
import com.server.auditor.ssh.client.navigation.TeamMember;

import java.util.List;

import kotlin.Unit;

/**
 * Loads the team's members and reports them, or the failure, on the main thread.
 */
public class SharedGroupsInteractor {

    public interface TeamMembersCallbacks {
        void onTeamMembersLoaded(List<TeamMember> teamMembers);

        void onTeamMembersLoadFailed();
    }

    private final SharedGroupsRepository repository;
    private final TeamMembersCallbacks callbacks;

    public SharedGroupsInteractor(SharedGroupsRepository repository, TeamMembersCallbacks callbacks) {
        this.repository = repository;
        this.callbacks = callbacks;
    }

    public void load() {
        repository.loadTeamMembers(members -> {
            callbacks.onTeamMembersLoaded(members);
            // Kotlin function types returning Unit require Java lambdas to return Unit.INSTANCE.
            return Unit.INSTANCE;
        }, () -> {
            callbacks.onTeamMembersLoadFailed();
            return Unit.INSTANCE;
        });
    }
}
