/*
 * Matches authenticators against a policy. Disallowed policies first remove matching entries. Then
 * each accepted array of policies becomes one combination that holds, for each policy, the first
 * remaining entry that satisfies it. There are two parallel paths. AuthenticatorEntry lists are
 * judged by matchesPolicyRecord on authenticator metadata. AuthenticatorRecord lists are judged by
 * applyPolicyToCandidate on AAID and on key IDs scoped to an app ID, and that method also writes
 * matched key IDs back onto the record. filterRecordsByFacet is a separate pre-filter on
 * registration app IDs, and the two policy filters return null rather than an empty list when
 * nothing survives.
 */
package com.gt.fido.uafv1.client;

import com.gt.fido.uafv1.core.AaidKey;
import com.gt.fido.uafv1.core.AuthenticatorInfo;
import com.gt.fido.uafv1.core.AuthenticatorPolicy;
import com.gt.fido.uafv1.core.Deregistration;
import com.gt.fido.uafv1.core.Header;
import com.gt.fido.uafv1.core.KeyId;
import com.gt.fido.uafv1.core.Policy;

import java.util.ArrayList;

public class AuthenticatorFilter {

	/**
	 * A policy field that is null imposes no constraint. Non-null fields are combined with AND,
	 * and within a list-valued field any one element is enough. The method returns false at the
	 * first failing field. A NullPointerException anywhere, such as a candidate without
	 * authenticatorInfo, is printed and yields false.
	 */
	private boolean matchesPolicyRecord(AuthenticatorPolicy policy, AuthenticatorEntry candidate) {
		boolean matches = true;

		try {
			AuthenticatorInfo authInfo = candidate.authenticatorInfo;
			Deregistration [] details = candidate.registrations;
			AaidKey [] policyAaids = policy.getAaids();
			if (policyAaids != null) {
				matches = false;
				for (AaidKey aaidKey : policyAaids) {
					if (aaidKey.matches(authInfo.getAaid())) {
						matches = true;
						break;
					}
				}
				if (!matches) {
					return matches;
				}
			}

			// Each vendor string is compared exactly against the string returned by the
			// authenticator's AaidKey getAaid.
			String [] policyVendorIDs = policy.getVendorIDs();
			if (policyVendorIDs != null) {
				matches = false;
				String authVendorID = authInfo.getAaid().getAaid();
				for (String vendorID : policyVendorIDs) {
					if (vendorID.equals(authVendorID)) {
						matches = true;
						break;
					}
				}
				if (!matches) {
					return matches;
				}
			}

			KeyId [] policyKeyIDs = policy.getKeyIDs();
			if (policyKeyIDs != null) {
				// A key-ID constraint cannot be met by an entry that has no registrations.
				if (details == null) {
					return false;
				}
				matches = false;
				// The three nested loops stop as soon as any policy key ID matches any key ID of
				// any registration. Registrations with null key IDs are skipped.
				for (KeyId keyId : policyKeyIDs) {
					for (Deregistration deregistration : details) {
						if (deregistration.getKeyIds() != null) {
							for (KeyId regKeyId : deregistration.getKeyIds()) {
								if (keyId.matches(regKeyId)) {
									matches = true;
									break;
								}
							}
						}
						if (matches) {
							break;
						}
					}
					if (matches) {
						break;
					}
				}
				if (!matches) {
					return matches;
				}
			}

			Integer policyUserVer = policy.getUserVerification();
			if (policyUserVer != null) {
				int policyVerification = policyUserVer.intValue();
				int authUserVer = authInfo.getUserVerification();
				// Example: policy 0x02 against authenticator 0x06 shares bit 0x02 and matches,
				// while policy 0x402 only matches an authenticator value of exactly 0x402.
				matches = false;
				// Without the 0x400 flag on either side a shared bit is enough; otherwise the values must be equal
				if ((authUserVer & 0x400) == 0 && (policyVerification & 0x400) == 0 && (policyVerification & authUserVer) != 0) {
					matches = true;
				} else if (policyVerification == authUserVer) {
					matches = true;
				}
				if (!matches) {
					return matches;
				}
			}

			// Key protection, matcher protection, attachment hint and TC display each need at
			// least one bit in common. For example, policy 0x03 against authenticator 0x04 gives 0
			// and rejects.
			Short policyKeyProt = policy.getKeyProtection();
			if (policyKeyProt != null && ((policyKeyProt.shortValue() & authInfo.getKeyProtection()) == 0))  {
					return false;
			}

			Short policyMatchProt = policy.getMatcherProtection();
			if (policyMatchProt != null && ((policyMatchProt.shortValue() & authInfo.getMatcherProtection()) == 0)) {
				return false;
			}

			Integer policyAttachHint = policy.getAttachmentHint();
			if (policyAttachHint != null && ((policyAttachHint.intValue() & authInfo.getAttachmentHint()) == 0)) {
				return false;
			}

			Short policyTcd = policy.getTcDisplay();
			if (policyTcd != null && ((policyTcd.shortValue() & authInfo.getTcDisplay()) == 0)) {
				return false;
			}

			// The authenticator's single algorithm must equal one of the listed values.
			int [] authAlgsPolicy = policy.getAuthenticationAlgorithms();
			if (authAlgsPolicy != null) {
				matches = false;
				int algAuth = authInfo.getAuthenticationAlgorithm();
				for (int supAlg : authAlgsPolicy) {
					if (supAlg == algAuth) {
						matches = true;
						break;
					}
				}
				if (!matches) {
					return matches;
				}
			}

			String [] authSchemePolicy = policy.getAssertionSchemes();
			if (authSchemePolicy != null) {
				matches = false;
				String authFormat = authInfo.getAssertionScheme();
				for (String pAscs : authSchemePolicy) {
					if (pAscs.equals(authFormat)) {
						matches = true;
						break;
					}
				}
				if (!matches) {
					return matches;
				}
			}
			
			// Passes when any policy attestation type appears among the authenticator's
			// attestation types.
			short[] policyAttestTypes = policy.getAttestationTypes();
			if (policyAttestTypes != null) {
				matches = false;
				short[] authTypes = authInfo.getAttestationTypes();
				for (short at : policyAttestTypes) {
					boolean groupMatch = false;
					for (short auat : authTypes) {
						if (at == auat) {
							groupMatch = true;
							break;
						}
					}
					if (groupMatch) {
						matches = true;
						break;
					}
				}
				if (!matches) {
					return matches;
				}
			}

			if (policy.getAuthenticatorVersion() != null && policy.getAaids().length == 1) {
				AaidKey key = policy.getAaids()[0];
				// the result of this match is not used
				key.matches(authInfo.getAaid());
			}
			
			policy.getExts();

			return true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Only the AAID and key-ID parts of the policy are checked here, and key IDs count only in
	 * registrations whose app ID equals appId. As a side effect, the candidate's value or values
	 * are set, so the record changes even when this is called only for a disallowed check.
	 */
	private boolean applyPolicyToCandidate(String appId, AuthenticatorPolicy policy, AuthenticatorRecord candidate) {
		boolean matches = true;

		try {
			AaidKey [] policyAaids = policy.getAaids();
			if (policyAaids != null) {
				matches = false;
				for (AaidKey aaidKey : policyAaids) {
					if (aaidKey.matches(candidate.getAaid())) {
						matches = true;
						break;
					}
				}
				if (!matches) {
					return matches;
				}
			}

			KeyId [] policyKeyIDs = policy.getKeyIDs();
			if (policyKeyIDs != null) {
				if (candidate.getDetails() == null) {
					return false;
				}
				matches = false;
				for (KeyId keyId : policyKeyIDs) {
					for (Deregistration deregistration : candidate.getDetails()) {
						if (appId.equals(deregistration.getAppId())) {
							if (deregistration.getKeyIds() != null) {
								for (KeyId regKeyId : deregistration.getKeyIds()) {
									if (keyId.matches(regKeyId)) {
										// Stores the matched key ID string on the candidate before
										// the loops are left.
										candidate.setValue(regKeyId.getKeyId());
										matches = true;
										break;
									}
								}
							}
							if (matches) {
								break;
							}
						}
					}
					if (matches) {
						break;
					}
				}
				if (!matches) {
					return matches;
				}
			} else {
				// Without a key-ID constraint, every registration for appId copies its key ID
				// strings onto the candidate, so the strings of the last such registration are
				// what remain.
				for (Deregistration deregistration : candidate.getDetails()) {
					if (appId.equals(deregistration.getAppId())) {
						candidate.setValues(deregistration.getKeyIdStrings());
					}
				}
			}

			return true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * True when any one disallowed policy matches. Each call may set values on the record through
	 * applyPolicyToCandidate.
	 */
	private boolean anyPolicyMatchesCandidate(String appId, AuthenticatorPolicy[] disallowed, AuthenticatorRecord record) {
		for (AuthenticatorPolicy policy : disallowed) {
			if (applyPolicyToCandidate(appId, policy, record)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two combinations count as the same when they have equal length and each position matches by
	 * AuthenticatorRecord.matches. This keeps duplicate combinations out of the result.
	 */
	private boolean containsCandidateSet(ArrayList<AuthenticatorRecord []> result, AuthenticatorRecord [] candidates) {
		for (AuthenticatorRecord [] rarr : result) {
			if (rarr.length != candidates.length) {
				continue;
			}
			boolean samePolChain = true;
			for (int ri = 0; ri < rarr.length; ri++) {
				samePolChain = samePolChain && rarr[ri].matches(candidates[ri]);
			}
			if (samePolChain) {
				return true;
			}
		}

		return false;
	}

	private boolean anyPolicyMatchesRecord(AuthenticatorPolicy[] disallowed, AuthenticatorEntry record) {
		for (AuthenticatorPolicy policy : disallowed) {
			if (matchesPolicyRecord(policy, record)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills one slot per policy in acceptItem with the first record that satisfies it, and the
	 * same record may fill several slots. More policies than records returns null at once.
	 * Example: with two policies and three records, if the second policy matches no record the
	 * result is null.
	 */
	private AuthenticatorRecord [] selectCandidates(String appId, AuthenticatorPolicy[] acceptItem, ArrayList<AuthenticatorRecord> records) {
		if (acceptItem.length > records.size()) {
			return null;
		}
		AuthenticatorRecord [] comboAuthRecords = new AuthenticatorRecord[acceptItem.length];
		for (int i = 0; i < acceptItem.length; i++) {
			for (AuthenticatorRecord authRec : records) {
				if (applyPolicyToCandidate(appId, acceptItem[i], authRec)) {
					// Stores a new AuthenticatorRecord built from the matched record after the
					// match has set its value.
					comboAuthRecords[i] = new AuthenticatorRecord(authRec);
					break;
				}
			}
		}
		// Any unfilled slot means the combination cannot be satisfied.
		for (int j = 0; j < comboAuthRecords.length; j++) {
			if (comboAuthRecords[j] == null) {
				return null;
			}
		}
		return comboAuthRecords;
	}

	/**
	 * Uses the same selection as selectCandidates but for AuthenticatorEntry, and stores the
	 * matched entries themselves rather than new objects.
	 */
	private AuthenticatorEntry [] selectRecords(AuthenticatorPolicy[] acceptItem, ArrayList<AuthenticatorEntry> records) {
		if (acceptItem.length > records.size()) {
			return null;
		}
		AuthenticatorEntry [] comboAuthRecords = new AuthenticatorEntry[acceptItem.length];
		for (int i = 0; i < acceptItem.length; i++) {
			for (AuthenticatorEntry authRec : records) {
				if (matchesPolicyRecord(acceptItem[i], authRec)) {
					comboAuthRecords[i] = authRec;
					break;
				}
			}
		}
		for (int j = 0; j < comboAuthRecords.length; j++) {
			if (comboAuthRecords[j] == null) {
				return null;
			}
		}
		return comboAuthRecords;
	}

	/*
	 * Applies a policy to the list of available authenticator entries
	 */
	public ArrayList<AuthenticatorEntry []> filterRecordsByPolicy(Policy policy, ArrayList<AuthenticatorEntry> records) {
		ArrayList<AuthenticatorEntry []> result = null;

		if (policy == null || records == null) {
			return result;
		} else if (records.size() == 0) {
			return null;
		}

		// Removal happens on this copy while the loop walks the original list, so the list being
		// iterated is never modified. ArrayList.remove drops the first element equal to the
		// candidate.
		ArrayList<AuthenticatorEntry> candidates = new ArrayList<>(records);

		if (policy.getDisallowed() != null) {
			AuthenticatorPolicy[] dispolicy = policy.getDisallowed();
			for (AuthenticatorEntry candidate : records) {
				if (anyPolicyMatchesRecord(dispolicy, candidate)) {
					candidates.remove(candidate); 
				}
			}
		}
		if (candidates.size() == 0) {
			return null;
		}

		result = new ArrayList<AuthenticatorEntry []>();
		ArrayList<AuthenticatorPolicy[]> accepted = policy.getAccepted();
		// Every accepted combination that can be filled is added in the order of getAccepted,
		// duplicates included.
		for (AuthenticatorPolicy [] acceptItem : accepted) {
			AuthenticatorEntry [] comboAuthRecords = selectRecords(acceptItem, candidates);
			if (comboAuthRecords != null) {
				result.add(comboAuthRecords);
			}
		}

		if (result.size() == 0) {
			return null;
		}
		return result;
	}

	/**
	 * Keeps each entry that has at least one registration whose app ID equals the header's app ID.
	 * The break adds each entry at most once. Unlike the policy filters, this returns an empty
	 * list when nothing matches, and null only for null arguments.
	 */
	public ArrayList<AuthenticatorEntry> filterRecordsByFacet(Header header, ArrayList<AuthenticatorEntry> authRecords) {
		if (header == null || authRecords == null) {
			return null;
		}

		ArrayList<AuthenticatorEntry> facetFilteredRecords = new ArrayList<>();

		String facetId = header.getAppId();
		for (AuthenticatorEntry authRec : authRecords) {
			Deregistration[] deregistrations = authRec.registrations;
			if (deregistrations != null) {
				for (Deregistration dereg : deregistrations) {
					if (dereg.getAppId().equals(facetId)) {
						facetFilteredRecords.add(authRec);
						break;
					}
				}
			}
		}

		return facetFilteredRecords;
	}
	
	/*
	 * Applies a policy to the list of available authentication candidates
	 */
	public ArrayList<AuthenticatorRecord []> filterCandidatesByPolicy(String appId, Policy policy, ArrayList<AuthenticatorRecord> candidates) {
		ArrayList<AuthenticatorRecord []> result = null;
		if (policy == null || candidates == null) {
			return result;
		} else if (candidates.size() == 0) {
			return null;
		}

		ArrayList<AuthenticatorRecord> filteredCandidates = new ArrayList<>();

		// Candidates with no registrations are dropped before any policy is applied.
		for (AuthenticatorRecord candidate : candidates) {
			Deregistration[] deregistrations = candidate.getDetails();
			if (deregistrations != null && deregistrations.length > 0) {
				filteredCandidates.add(candidate);
			}
		}

		if (policy.getDisallowed() != null) {
			AuthenticatorPolicy[] dispolicy = policy.getDisallowed();
			// Walks the unfiltered list, and removing a record already dropped above does nothing.
			for (AuthenticatorRecord record : candidates) {
				if (anyPolicyMatchesCandidate(appId, dispolicy, record)) {
					filteredCandidates.remove(record); 
				}
			}
		}
		if (filteredCandidates.size() == 0) {
			return null;
		}

		result = new ArrayList<AuthenticatorRecord []>();
		ArrayList<AuthenticatorPolicy[]> accepted = policy.getAccepted();
		for (AuthenticatorPolicy [] acceptItem : accepted) {
			AuthenticatorRecord [] comboAuthRecords = selectCandidates(appId, acceptItem, filteredCandidates);
			// Skips a combination that containsCandidateSet judges equal to one already collected.
			if (comboAuthRecords != null && !containsCandidateSet(result, comboAuthRecords)) {
				result.add(comboAuthRecords);
			}
		}

		if (result.size() == 0) {
			return null;
		}
		return result;
	}
}
