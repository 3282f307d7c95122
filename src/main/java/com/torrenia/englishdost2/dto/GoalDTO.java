/*
 * Holds a goal with its health entries and maps it to a Goal entity.
 */
package com.torrenia.englishdost2.dto;

import com.torrenia.englishdost2.db.Goal;

import java.util.List;

public class GoalDTO {
	public Integer id;
	public String  name;
	public String  type;
	public String  interactionType;
	public Integer weight;
	public List<GoalHealthDTO> healths;
	public Goal convert()
	{
		Goal goal = null;
		// Without an id there is no entity: convert returns null, so callers must check for it.
		if(id==null)
			return goal;
		goal = new Goal();
		goal.setId(id);
		goal.setName(name);
		// type becomes the goal type and interactionType the subtype; healths is not copied.
		goal.setGoalType(type);
		goal.setGoalSubtype(interactionType);
		goal.setWeight(weight);
		return goal;
	}
}
